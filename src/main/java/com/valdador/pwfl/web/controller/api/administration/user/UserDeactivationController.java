/*
 * Serves the /userdeactivation endpoints used to deactivate a user and redirect that user's work
 * to others. The read endpoints build a tree of process type, then participant role, then
 * activity. Each activity is marked with whether the user is assigned to it, and stored
 * redirections fill in each activity's assignment names. The write endpoints receive the same tree
 * back as a DeactivationDto: deactivate passes it to UserService, while change moves current
 * assignments and then replaces the stored redirections. Both writes record audit data in the
 * request attributes "auditExtraParam" and "auditSuccess".
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.user.Deactivation;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.i18n.xpdl.PackageTranslationHelper;
import com.valdador.pwfl.web.dto.userdeactivation.ActivityTypeDto;
import com.valdador.pwfl.web.dto.userdeactivation.DeactivationDto;
import com.valdador.pwfl.web.dto.userdeactivation.ParticipantDto;
import com.valdador.pwfl.web.dto.userdeactivation.ProcessTypeDto;
import com.valdador.pwfl.web.util.JsonMessage;
import com.valdador.pwfl.workflow.activity.ActivityRedirection;
import com.valdador.pwfl.workflow.activity.ActivityRedirectionService;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.assignment.AssignmentService;
import com.valdador.pwfl.workflow.assignment.WfParticipant;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/userdeactivation")
public class UserDeactivationController {

  @Autowired
  private ProcessService processService;
  @Autowired
  private ActivityRedirectionService activityRedirectonService;
  @Autowired
  private AssignmentService assignmentService;
  @Autowired
  private ActivityService activityService;
  @Autowired
  private UserService userService;
  @Autowired
  private UserFinder userFinder;
  @Autowired
  private UserGroupFinder userGroupFinder;
  @Autowired
  private RoleFinder roleFinder;

  private static Logger log = Logger.getLogger(UserDeactivationController.class);

  /**
   * Everything runs in one transaction. The audit attributes are set only after deactivateUser
   * returns, so if it throws, the request carries no audit-success flag.
   */
  @ResponseBody
  @RequestMapping(value = "deactivate", method = RequestMethod.POST)
  @Transactional
  public JsonMessage deactive(HttpServletRequest request, @RequestBody DeactivationDto deactivation) {
    Deactivation d = DeactivationDto.convertToDeactivation(deactivation);
    userService.deactivateUser(d);
    String auditExtraParams = prepareUserDeactivationAuditExtraParams(deactivation);
    request.setAttribute("auditExtraParam", auditExtraParams);
    request.setAttribute("auditSuccess", true);
    return new JsonMessage();
  }
  
  /**
   * Builds the audit string from the deactivation's user fields plus the flattened process
   * assignments. A null user field appears as the text "null", because
   * StringBuilder.append(Object) writes it that way.
   */
  private String prepareUserDeactivationAuditExtraParams(DeactivationDto deactivation) {
    StringBuilder message = new StringBuilder();
    message.append(addParam("deactivatedUsername", deactivation.getUserName()));
    message.append(addParam("delegationUser", deactivation.getDelegationUser()));
    message.append(addParam("notificationUser", deactivation.getNotificationUser()));
    message.append(addParam("reportUser", deactivation.getReportUser()));
    message.append(addParam("viewUser", deactivation.getViewUser()));

    List<ProcessTypeDto> processes = deactivation.getProcesses();
    message.append(addParam("processAssignment", prepareProcessAssignmentField(processes)));
    
    return message.toString();
  }
  
  /**
   * Flattens the tree into one entry per assignment. For example, process "P", role "R", activity
   * "A" with assignments ["u1","u2"] gives "P > R > A > u1</br></br>P > R > A > u2</br></br>".
   * Activities with no assignments add nothing. The children and assignment lists at every level
   * must be non-null.
   */
  private String prepareProcessAssignmentField(List<ProcessTypeDto> processList) {
    StringBuilder builder = new StringBuilder();
    for (ProcessTypeDto processType : processList) {
      String processName = processType.getName();
      for (ParticipantDto participant : processType.getChildren()) {
        String participantName = participant.getName();
        for (ActivityTypeDto activityType : participant.getChildren()) {
          String activityName = activityType.getName();
          for (String assignment : activityType.getAssignments()) {
            builder.append(processName).append(" > ");
            builder.append(participantName).append(" > ");
            builder.append(activityName).append(" > ");
            builder.append(assignment).append("</br></br>");
          }
        }
      }
    }
    
    return builder.toString();
  }
  
  /**
   * For example, addParam("viewUser", "u1") gives "viewUser=u1@AUDIT_PARAM@". The marker follows
   * every pair, including the last one.
   */
  private String addParam(String param, Object object) {
    StringBuilder builder = new StringBuilder();
    builder.append(param).append("=").append(object).append("@AUDIT_PARAM@");
    return builder.toString();
  }
  
  /**
   * The order matters: current work items are transferred first, and then the stored redirection
   * rules for the user are replaced with the submitted tree.
   */
  @ResponseBody
  @RequestMapping(value = "change", method = RequestMethod.POST)
  public JsonMessage change(HttpServletRequest request, @RequestBody DeactivationDto deactivation) {
    transferActivities(deactivation);
    updateActivityRedirections(deactivation);
    String auditExtraParams = prepareEditDeactivatedUserAuditExtraParams(deactivation);
    request.setAttribute("auditExtraParam", auditExtraParams);
    request.setAttribute("auditSuccess", true);
    return new JsonMessage();
  }
  
  private String prepareEditDeactivatedUserAuditExtraParams(DeactivationDto deactivation) {
    StringBuilder builder = new StringBuilder();
    builder.append(addParam("deactivatedUsername", deactivation.getUserName()));
    builder.append(addParam("processAssignment", prepareProcessAssignmentField(deactivation.getProcesses())));
    return builder.toString();
  }

  /**
   * Kept only as a GET alias that returns exactly what getProcesses does.
   */
  @Deprecated
  @ResponseBody
  @RequestMapping(value = "deactivate", method = RequestMethod.GET)
  public List<ProcessTypeDto> getDeactivations(@RequestParam String userName) {
    return getProcesses(userName);
  }

  @ResponseBody
  @RequestMapping(value = "deactivate/processes", method = RequestMethod.GET)
  public List<ProcessTypeDto> getProcesses(@RequestParam String userName) {
    List<ActivityRedirection> list = activityRedirectonService.getRedirections(userName);
    List<ProcessTypeDto> processes = buildDto(userName, list);
    return processes;
  }

  /**
   * Starts from the user's full process tree and merges each stored redirection into it. A
   * redirection is skipped when its activity has no name or no role. Its process type is added
   * when missing. A ParticipantDto created here starts with no activities, so getActivity returns
   * null for it and the redirection is skipped. In effect, redirections land only on activities
   * that already exist in the tree.
   */
  private List<ProcessTypeDto> buildDto(String userName, List<ActivityRedirection> list) {
    List<ProcessTypeDto> procs = getProcessTypesForUser(userName);
    for (ActivityRedirection activityRedirection : list) {
      String processDefId = activityRedirection.getProcessDefId();
      String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId);
      String activityDefId = activityRedirection.getActivityDefId();
      String activityName = activityService.getActivityName(processDefId, activityDefId);
      if (activityName == null) {
        continue;
      }
      ProcessTypeDto ptd = getByProcDefId(processDefId, procs);
      if (ptd == null) {
        ptd = new ProcessTypeDto();
        ptd.setProcessDefId(processDefId);
        ptd.setPackageId(XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefId));
        ptd.setName(PackageTranslationHelper.getProcessName(packageId, processDefId));
        procs.add(ptd);
      }
      if (ptd.getChildren() == null) {
        ptd.setChildren(new ArrayList<ParticipantDto>());
      }
      Role role = roleFinder.findByActivity(packageId, processDefId, activityDefId);
      if (role == null) {
        continue;
      }
      ParticipantDto pdto = getPart(ptd, role);
      if (pdto == null) {
        String roleName = role.getRoleName();
        String roleId = role.getRoleId();
        pdto = new ParticipantDto();
        pdto.setId(roleId);
        pdto.setName(roleName);
        pdto.setChildren(new ArrayList<ActivityTypeDto>());
      }
      ActivityTypeDto atd = getActivity(pdto, activityDefId);
      if (atd == null) {
        continue;
      }
      if (atd.getAssignments() == null) {
        atd.setAssignments(new ArrayList<String>());
      }
      // getAssigments returns only names not yet in the list, so several redirections for one
      // activity never repeat a name. The group flag is set after the merge and, once true, is
      // never cleared here.
      atd.getAssignments().addAll(getAssigments(activityRedirection, atd.isGroup(), atd.getAssignments()));
      if (isGroup(activityRedirection)) {
        atd.setGroup(true);
      }
    }
    return procs;
  }

  /**
   * Treats a redirection as group-based exactly when its target group set is non-null and
   * non-empty.
   */
  private boolean isGroup(ActivityRedirection activityRedirection) {
    if (activityRedirection.getTargetGroups() == null || activityRedirection.getTargetGroups().isEmpty()) {
      return false;
    } else {
      return true;
    }
  }

  private ActivityTypeDto getActivity(ParticipantDto pdto, String activityDefId) {
    for (ActivityTypeDto atd : pdto.getChildren()) {
      if (atd.getActivityDefId().equals(activityDefId)) {
        return atd;
      }
    }
    return null;
  }

  private ParticipantDto getPart(ProcessTypeDto ptd, Role role) {
    for (ParticipantDto p : ptd.getChildren()) {
      // Matches the role id against "packageId:processDefId:participantId". For example, package
      // "pk", process "pr" and participant "p1" match role id "pk:pr:p1".
      if (role.getRoleId().equals(ptd.getPackageId() + ":" + ptd.getProcessDefId() + ":" + p.getId())) {
        return p;
      }
    }
    return null;
  }

  private ProcessTypeDto getByProcDefId(String processDefId, List<ProcessTypeDto> procs) {
    for (ProcessTypeDto processTypeDto : procs) {
      if (processTypeDto.getProcessDefId().equals(processDefId)) {
        return processTypeDto;
      }
    }
    return null;
  }

  /**
   * Target users take precedence: when that set is non-empty, groups are ignored. Otherwise the
   * target groups are read, so that set must be non-null in this branch. Names already present in
   * the given list are left out.
   */
  private List<String> getAssigments(ActivityRedirection ar, boolean isGroup, List<String> assigments) {
    List<String> list = new ArrayList<String>();
    if (ar.getTargetUsers() != null && !ar.getTargetUsers().isEmpty()) {
      for (User user : ar.getTargetUsers()) {
        if (!assigments.contains(user.getUserName())) {
          list.add(user.getUserName());
        }
      }
    } else {
      for (UserGroup group : ar.getTargetGroups()) {
        if (!assigments.contains(group.getName())) {
          list.add(group.getName());
        }
      }
    }
    return list;
  }

  @ResponseBody
  @RequestMapping(value = "activate", method = RequestMethod.GET)
  public JsonMessage activate(@RequestParam String userName) {
    userService.activateUser(userName);
    return new JsonMessage();
  }

  /**
   * Returns the users allowed to receive a deactivated user's unassigned tasks. It reads a
   * semicolon-separated list from the EMPTY_TASK_USER_NAME system parameter, falling back to
   * "admin" when the parameter is blank. A name is skipped with a warning when it equals the user
   * being deactivated or does not exist. For example, "a;b" with "a" being deactivated and "b"
   * existing gives [b]. When nothing remains, "admin" is added even if that is the user being
   * deactivated. split does not trim, so "a; b" looks up " b".
   */
  @ResponseBody
  @RequestMapping(value = "emptyTaskUser")
  public List<User> getEmptyTaskUser(@RequestParam String userToDeactivate) {
    final String defaultUserName = "admin";
    List<User> users = new ArrayList<>();
    String emptyTaskUsersName = SystemProperties.getString(DefinedSystemParameter.EMPTY_TASK_USER_NAME);

    if (StringUtils.isBlank(emptyTaskUsersName)) {
      emptyTaskUsersName = defaultUserName;
    }

    String[] usersName = emptyTaskUsersName.split(";");

    for (String userName : usersName) {

      if (!StringUtils.equals(userName, userToDeactivate)) {
        User u = userService.getUser(userName, new String[0]);
        if (u != null) {
          users.add(u);
        } else {
          log.warn("Użytkownik " + userName + " podany w parametrze emptyTaskUserName nie istnieje w systemie. Pomijam.");
        }
      } else {
        log.warn("Użytkownik " + userName
                + " podany w parametrze emptyTaskUserName jest użytkownikiem, który dezaktywujemy. Pomijam.");
      }

    }

    if (users.isEmpty()) {
      users.add(userService.getUser(defaultUserName, new String[0]));
    }

    return users;
  }

  /**
   * Builds the full tree across all process types returned by the service. Each activity is
   * flagged with whether the user currently holds an assignment there.
   */
  @RequestMapping(value = "processTypes", method = RequestMethod.GET)
  @ResponseBody
  public List<ProcessTypeDto> getProcessTypesForUser(@RequestParam String userName) {
    List<ProcessType> procTypes = processService.getAllProcessTypes(true);
    List<ProcessTypeDto> processes = new ArrayList<ProcessTypeDto>();
    for (ProcessType processType : procTypes) {
      ProcessTypeDto ptd = new ProcessTypeDto(processType);
      List<WfParticipant> parts = processService.getParticipantsFromProcess(ptd.getProcessDefId());
      List<ParticipantDto> parDto = convertToParticipantDto(userName, ptd.getProcessDefId(), parts);
      ptd.setChildren(parDto);
      processes.add(ptd);
    }
    return processes;
  }

  /**
   * Activities are grouped by participant id through the process's role-activity map. That map
   * needs an entry for every participant, because convertToActivityTypeDto iterates the list it is
   * given.
   */
  private List<ParticipantDto> convertToParticipantDto(String userName, String processDefId, List<WfParticipant> parts) {
    Map<String, List<ActivityType>> acts = processService.getRoleActivityMap(processDefId);
    List<ParticipantDto> pd = new ArrayList<ParticipantDto>();
    for (WfParticipant wfParticipant : parts) {
      ParticipantDto pp = new ParticipantDto(wfParticipant);
      List<ActivityTypeDto> atd = convertToActivityTypeDto(userName, processDefId, acts.get(wfParticipant.getId()));
      pp.setChildren(atd);
      pd.add(pp);
    }
    return pd;
  }

  private List<ActivityTypeDto> convertToActivityTypeDto(String userName, String processDefId, List<ActivityType> acts) {
    List<ActivityTypeDto> list = new ArrayList<ActivityTypeDto>();
    for (ActivityType at : acts) {
      boolean assing = doesUserAssignToActivity(userName, processDefId, at.getActivityDefId());
      ActivityTypeDto atd = new ActivityTypeDto(at, assing);
      list.add(atd);
    }
    return list;
  }

  /**
   * Builds one redirection per activity in the submitted tree, including activities with empty
   * assignments. These yield empty target sets. The whole list is then handed to the service for
   * this user in a single call.
   */
  private void updateActivityRedirections(DeactivationDto deactivation) {
    List<ActivityRedirection> list = new ArrayList<>();
    String userName = deactivation.getUserName();
    User user = userService.getUser(userName, new String[0]);
    for (ProcessTypeDto ptd : deactivation.getProcesses()) {
      for (ParticipantDto pd : ptd.getChildren()) {
        for (ActivityTypeDto atd : pd.getChildren()) {
          ActivityRedirection ar = buildActivityRedirection(user, ptd.getProcessDefId(), atd);
          list.add(ar);
        }
      }
    }
    activityRedirectonService.updateActivityRedirections(list, userName);
  }

  /**
   * The group flag decides which target set is filled, and the other set is left unset. Assignment
   * names are resolved to entities, so unknown names silently drop out.
   */
  private ActivityRedirection buildActivityRedirection(User user, String processDefId, ActivityTypeDto atd) {
    List<String> assignments = null;
    assignments = atd.getAssignments();
    ActivityRedirection ar = new ActivityRedirection();
    if (atd.isGroup()) {
      ar.setTargetGroups(getGroups(assignments));
    } else {
      ar.setTargetUsers(getUsers(assignments));
    }
    ar.setProcessDefId(processDefId);
    ar.setSourceUser(user);
    ar.setActivityDefId(atd.getActivityDefId());
    return ar;
  }

  /**
   * An empty name list returns an empty set without querying. Otherwise the criteria would carry
   * no restriction and match every group.
   */
  private Set<UserGroup> getGroups(List<String> groupNames) {
    DetachedCriteria dc = DetachedCriteria.forClass(UserGroup.class);
    if (!groupNames.isEmpty()) {
      dc.add(Restrictions.in("name", groupNames));
      List<UserGroup> groups = userGroupFinder.findByCriteria(dc);
      return new HashSet<>(groups);
    }
    return Collections.emptySet();
  }

  /**
   * Same rule as getGroups: an empty list skips the query, which would otherwise have no userName
   * restriction.
   */
  private Set<User> getUsers(List<String> userNames) {
    DetachedCriteria dc = DetachedCriteria.forClass(User.class);
    if (!userNames.isEmpty()) {
      dc.add(Restrictions.in("userName", userNames));
      List<User> users = userFinder.findByCriteria(dc);
      return new HashSet<>(users);
    }
    return Collections.emptySet();
  }

  /**
   * A null process list transfers nothing. Each activity's assignment names go either to groups or
   * to users, depending on its group flag.
   */
  private void transferActivities(DeactivationDto deactivation) {
    if (deactivation.getProcesses() == null) {
      return;
    }
    String userName = deactivation.getUserName();
    for (ProcessTypeDto ptd : deactivation.getProcesses()) {
      for (ParticipantDto pd : ptd.getChildren()) {
        for (ActivityTypeDto atd : pd.getChildren()) {
          if (atd.isGroup()) {
            assignmentService.transferToGroups(ptd.getProcessDefId(), atd.getActivityDefId(),
                    userName, atd.getAssignments());
          } else {
            assignmentService.transferToUsers(ptd.getProcessDefId(), atd.getActivityDefId(),
                    userName, atd.getAssignments());
          }
        }
      }
    }
  }

  /**
   * The user counts as assigned when the service returns at least one assignment row for that
   * activity.
   */
  private boolean doesUserAssignToActivity(String userName, String processDefId, String activityDefId) {
    List<Map<String, Object>> list = assignmentService.getAssignments(processDefId, activityDefId, userName);
    if (list.isEmpty()) {
      return false;
    }
    return true;
  }

}
