// Stand-in for the project-management bridge's value of one project index (index symbol and value).
package com.valdador.plusprojectbridge.model.project;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class IndexValue {

    private String symbol;

    private Object value;
}
