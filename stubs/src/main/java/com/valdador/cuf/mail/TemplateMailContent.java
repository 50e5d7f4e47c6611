// Stand-in for the component library's template mail content (com.valdador.cuf): subject, template file, its values, attachments.
package com.valdador.cuf.mail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/** The template is a UTF-8 (HTML) file; each @key@ in it is replaced by the value of that variable. */
@Getter
@Setter
public class TemplateMailContent {

    private String subject;

    private String templatePath;

    private Map<String, String> variables = new HashMap<>();

    private List<String> attachments = new ArrayList<>();
}
