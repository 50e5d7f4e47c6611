/*
 * Returns one page of users for a table, filtered by first name, last name and user name bound
 * from the request. The total count of matches is returned alongside so the client can page.
 */
package com.valdador.pwfl.form.web.controller;

import com.valdador.pwfl.form.dto.user.UserDto;
import com.valdador.pwfl.form.service.UserTableService;
import com.valdador.pwfl.form.util.object.PagingInfo;
import com.valdador.pwfl.form.util.object.SortInfo;
import com.valdador.pwfl.form.web.form.UserTableFilterForm;
import com.valdador.pwfl.form.web.result.DataSubmitResult;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/form/userTable")
public class UserTableController {

	@Autowired
	private UserTableService userTableService;

	/**
	 * Paging and sorting go only to load, while countAll gets the same three filters without them.
	 * The total therefore counts every match, not just the returned page, and the result is always
	 * marked successful.
	 */
	@RequestMapping(value = "/load", method = RequestMethod.GET)
	public @ResponseBody DataSubmitResult<UserDto> load(UserTableFilterForm form, PagingInfo pagingInfo, SortInfo sortInfo) {

		String firstName = form.getFirstName();
		String lastName = form.getLastName();
		String userName = form.getUserName();

		List<UserDto> users = userTableService.load(firstName, lastName, userName, pagingInfo, sortInfo);
		long total = userTableService.countAll(firstName, lastName, userName);

		DataSubmitResult<UserDto> result = new DataSubmitResult<>();
		result.setData(users);
		result.setTotal(total);
		result.setSuccess(true);

		return result;
	}
}
