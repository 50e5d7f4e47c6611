package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.support.CustomService;

import java.io.Serializable;

/** Static access to the program's services for code that is not a Spring bean. */
public class ServiceFactory {

    public static UserService getUserService() {
        return SpringContext.getBean(UserService.class);
    }

    public static <T, K extends Serializable> CustomService<T, K> getCustomService(Class<T> type, Class<K> keyType) {
        return new CustomServiceImpl<>(type);
    }
}
