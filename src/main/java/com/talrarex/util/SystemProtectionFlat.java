/*
 * Holds one user's or group's on/off flags for a set of system areas as strings and turns each
 * flag into an HTML image tag. Setters store the raw string, and most getters pass it through
 * getImage, which picks a yes image only when the value is exactly "true" and a no image
 * otherwise. The user name is escaped into the element id. getImage reads the name each time it
 * runs, so changing it with setUserName changes later output. getUserName and getIsGroupVar return
 * raw values instead of markup.
 */
package com.talrarex.util;

public class SystemProtectionFlat {

    private String userName;
    /**
     * Kept as a string like the other flags: getIsGroup renders it as an image, while
     * getIsGroupVar exposes the stored text.
     */
    private String isGroup;
    private String system;
    private String admin;
    private String archive;
    private String docclasses;
    private String links;
    private String workflow;
    private String createprocess;
    private String tasks;
    private String searchprocess;
    private String stats;
    private String calendar;
    private String useraccount;
    private String reports;
    private String views; 
    
    
    private String plugins;
    
    public String getAdmin() {
        return getImage(admin);
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }

    public String getArchive() {
        return getImage(archive);
    }

    public void setArchive(String archive) {
        this.archive = archive;
    }

    public String getCalendar() {
        return getImage(calendar);
    }

    public void setCalendar(String calendar) {
        this.calendar = calendar;
    }

    public String getCreateprocess() {
        return getImage(createprocess);
    }

    public void setCreateprocess(String createprocess) {
        this.createprocess = createprocess;
    }

    public String getDocclasses() {
        return getImage(docclasses);
    }

    public void setDocclasses(String docclasses) {
        this.docclasses = docclasses;
    }

    public String getIsGroup() {
        return getImage(isGroup);
    }

    /**
     * Returns the stored flag rather than markup, for callers that must test the value itself.
     */
    public String getIsGroupVar() {
        return isGroup;
    }

    public void setIsGroup(String isGroup) {
        this.isGroup = isGroup;
    }

    public String getLinks() {
        return getImage(links);
    }

    public void setLinks(String links) {
        this.links = links;
    }

    public String getSearchprocess() {
        return getImage(searchprocess);
    }

    public void setSearchprocess(String searchprocess) {
        this.searchprocess = searchprocess;
    }

    public String getStats() {
        return getImage(stats);
    }

    public void setStats(String stats) {
        this.stats = stats;
    }

    public String getSystem() {
        return getImage(system);
    }

    public void setSystem(String system) {
        this.system = system;
    }

    public String getTasks() {
        return getImage(tasks);
    }

    public void setTasks(String tasks) {
        this.tasks = tasks;
    }

    public String getUseraccount() {
        return getImage(useraccount);
    }

    public void setUseraccount(String useraccount) {
        this.useraccount = useraccount;
    }

    public String getViews() {
        return getImage(views);
    }

    public void setViews(String views) {
        this.views = views;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getWorkflow() {
        return getImage(workflow);
    }

    public void setWorkflow(String workflow) {
        this.workflow = workflow;
    }
    
    /**
     * Every flag starts null, so each image getter shows the no image until its setter stores
     * "true".
     */
    public SystemProtectionFlat(String userName){
        this.userName = userName;
    }

    public String getReports() {
        return getImage(reports);
    }

    public void setReports(String reports) {
        this.reports = reports;
    }

    public String getPlugins() {
        return getImage(plugins);
    }

    public void setPlugins(String plugins) {
        this.plugins = plugins;
    }
    
    /**
     * compareTo is case-sensitive, so "TRUE" or " true" also yield the no image. Example: userName
     * a"b with value "true" gives the id imgya&quot;b.
     */
    private String getImage (String value) {
        String s = "";
        if (value!=null && value.compareTo("true")==0) {
            s = "<IMG id=\"imgy"+escapeAttribute(userName)+"\" src=\"pages/images/yes.gif\"></IMG>";
        } else {
            s = "<IMG id=\"imgn"+escapeAttribute(userName)+"\" src=\"pages/images/no.gif\"></IMG>";
        }
        return s;
    }

    // escapes text for use inside a double-quoted HTML attribute
    private static String escapeAttribute (String text) {
        // String.valueOf turns a null name into the text "null" instead of throwing. The ampersand
        // is replaced first, so the entities added by the later replacements are not escaped a
        // second time.
        return String.valueOf(text)
                .replace("&", "&amp;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }
}
