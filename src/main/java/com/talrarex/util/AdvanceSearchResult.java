/*
 * Immutable search hit built through Lombok's all-arguments constructor; activityId may be null,
 * so readers must check it before opening a task.
 */
package com.talrarex.util;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A process found by the advanced search: the user's open activity in it (null when none), the link that opens it
 * ({@code <a href="...">name</a>}) and the values of the shown variables by name.
 */
@Getter
@AllArgsConstructor
public class AdvanceSearchResult {

    private final String processId;

    private final String activityId;

    private final String searchLink;

    private final Map<String, String> values;
}
