package com.talrarex.struts.form;

import com.talrarex.database.AdvanceSearchVariableTable;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * <p>Clasa reprezentująca zmienna używaną do wyszukiwania.</p>
 */
public class AdvanceVariableForm extends ActionForm {
    public static int CONST_INT_ADVANCE_FORM_SIZE = 300;
    private String name;
    private String viewname;
    private String value;
    private String value2;
    private String sortType;
    private String position;
    private String active;
    private String upperCase;

    /**
     * Struts treats a null result as no validation errors, so every submitted value reaches the
     * action unchecked.
     */
    public ActionErrors validate(ActionMapping actionMapping, HttpServletRequest httpServletRequest) {
        return null;
    }

    /**
     * <p>Konstruktor bezparametrowy.</p>
     */
    public AdvanceVariableForm(){
    }

    /**
     * <p>Konstuktor kopiujący na podstawie zmiennych wyszukiwania.</p>
     * @param asvt - zmienna wyszukiwania.
     */
    public AdvanceVariableForm(AdvanceSearchVariableTable asvt){
        // Copies every search setting, including the case setting, so the form can be rendered and
        // edited without the table row.
        name = asvt.getName();
        // String concatenation turns a null name into the literal text "null" here, while the name
        // field itself stays null.
        viewname = name+"";
        value = asvt.getValue();
        // The second edit value sits beside the first so one variable can carry two inputs, for
        // example both ends of a range.
        value2 = asvt.getValue2();
        sortType = asvt.getSortType();
        position = asvt.getPosition();
        active = asvt.getActive();
        upperCase = asvt.getUppercase();
    }

    /**
     * <p>Konstruktor kopiujący na podstawie zmiennej szablonu.</p>
     * @param r - zmienna szablonu.
     */
    public AdvanceVariableForm(ReportVariableForm r){
        // Copies the template variable's settings into a search form; the case setting is not part
        // of this copy.
        name = r.getName();
        // The view name is taken as given here, unlike the table-based constructor, which derives
        // it from the name.
        viewname = r.getViewname();
        value = r.getValue();
        value2 = r.getValue2();
        sortType = r.getSortType();
        position = r.getPosition();
        active = r.getActive();
    }

    /**
     * <p>Metoda resetująca stan obiektu</p>
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
    }

    /**
     * <p>Metoda zwracające nazwę zmiennej używanej do wyszukiwania.</p>
     * @return <code>String</code> - nazwa zmiennej.
     */
    public String getName() {
        return name;
    }

    /**
     * <p>Metoda służąca do zmiany nazwy zmiennej używanej do wyszukiwania.</p>
     * @param name - nowa nazwa zmiennej używanej do wyszukiwania.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * <p>Metoda zwracająca wartość 1 pola edycji.</p>
     * @return <code>String</code> - wartość 1 pola edycji.
     */
    public String getValue() {
        return value;
    }

    /**
     * <p>Metoda zmieniająca wartość 1 pola edycji.</p>
     * @param value - nowa wartość 1 pola edycji.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * <p>Metoda zwracająca wartość 2 pola edycji.</p>
     * @return <code>String</code> - wartość 2 pola edycji.
     */
    public String getValue2() {
        return value2;
    }

    /**
     * <p>Metoda zmieniająca wartość 2 pola edycji.</p>
     * @param value2 - nowa wartość 2 pola edycji.
     */
    public void setValue2(String value2) {
        this.value2 = value2;
    }

    /**
     * <p>Metoda zwracająca typ sortowania zmiennej wyszukiwania.</p>
     * @return <code>String</code> - typ sortowania.
     */
    public String getSortType() {
        return sortType;
    }

    /**
     * <p>Metoda zmieniająca typ sortowania zmiennej wyszukiwania.</p>
     * @param sortType - nowy typ sortowania zmiennej wyszukiwania.
     */
    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    /**
     * <p>Metoda zwracająca pozycję dla zmiennej wyszukiwania.</p>
     * @return <code>String</code> - pozycja zmiennej.
     */
    public String getPosition() {
        return position;
    }

    /**
     * <p>Metoda zmieniająca pozycję dla zmiennej wyszukiwania.</p>
     * @param position - nowa pozycja zmiennej.
     */
    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * <p>Metoda zwracająca czy zmienna jest aktywna.</p>
     * @return <code>String</code> - aktywność zmiennej.
     */
    public String getActive() {
        return active;
    }

    /**
     * <p>Metoda zmieniająca czy zmienna jest aktywna.</p>
     * @param active - nowa aktywność zmiennej.
     */
    public void setActive(String active) {
        this.active = active;
    }

    /**
     * <p>Metoda zwracająca nazwę zmiennej widocznej w edytorze.</p>
     * @return <code>String</code> - nazwa zmiennej widocznej w edytorze zmiennych.
     */
    public String getViewname() {
        return viewname;
    }

    /**
     * <p>Metoda zmieniająca nazwę widoczną dla zmiennej w edytorze wyszukiwania.</p>
     * @param viewname - nowa nazwa zmiennej w edytorze wyszukiwania.
     */
    public void setViewname(String viewname) {
        this.viewname = viewname;
    }

    /**
     * <p>Metoda zwracająca ustawienie wielkości liter zmiennej używanej do wyszukiwania.</p>
     * @return <code>String</code> - ustawienie wielkości liter.
     */
    public String getUpperCase() {
        return upperCase;
    }

    /**
     * <p>Metoda zmieniająca ustawienie wielkości liter zmiennej używanej do wyszukiwania.</p>
     * @param upperCase - nowe ustawienie wielkości liter.
     */
    public void setUpperCase(String upperCase) {
        this.upperCase = upperCase;
    }
}
