/*
 * Form bean for the full-text search page with Lombok accessors; the phrase, the exact-match flag
 * and the chosen classes arrive as unconverted request strings.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

import lombok.Getter;
import lombok.Setter;

/**
 * A full-text search: the phrase (fraza), whether it must match exactly (dokladnie), and the classes searched:
 * wybrane_klasy holds each class's id, followed by "on" when the class is chosen.
 */
@Getter
@Setter
public class FullTextSearchForm extends ActionForm {

    private String fraza;

    private String dokladnie;

    private String[] wybrane_klasy;
}
