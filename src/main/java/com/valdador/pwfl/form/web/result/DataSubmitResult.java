/*
 * JSON answer carrying one page of rows of type T and the total row count.
 */
package com.valdador.pwfl.form.web.result;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DataSubmitResult<T> extends SubmitResult {

    private List<T> data;

    private long total;
}
