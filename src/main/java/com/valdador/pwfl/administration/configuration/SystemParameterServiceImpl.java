/*
 * Hibernate implementation on the current session, each method in a transaction; parameters are
 * found by an HQL query on key, and changes go back through merge, so detached parameters are
 * accepted too.
 */
package com.valdador.pwfl.administration.configuration;

import com.valdador.pwfl.administration.configuration.exception.SystemParameterAlreadyExists;
import com.valdador.pwfl.administration.configuration.exception.SystemParameterNotExists;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("systemParameterService")
@Transactional
public class SystemParameterServiceImpl implements SystemParameterService {

    @Autowired
    private SessionFactory sessionFactory;

    private Session getSession() {
        return sessionFactory.getCurrentSession();
    }

    @Override
    public SystemParameter getParameter(String parameterKey) {
        // uniqueResult gives null when no row matches and throws when two rows share the key.
        return getSession().createQuery("from SystemParameter where key = :key", SystemParameter.class)
                .setParameter("key", parameterKey)
                .uniqueResult();
    }

    @Override
    public void create(SystemParameter parameter) throws SystemParameterAlreadyExists {
        if (getParameter(parameter.getKey()) != null) {
            throw new SystemParameterAlreadyExists(parameter.getKey());
        }
        // Reusing an existing category of that key keeps the save from inserting a second row with
        // the same primary key.
        Category category = getSession().get(Category.class, parameter.getCategory().getKey());
        if (category == null) {
            category = parameter.getCategory();
            getSession().save(category);
        }
        parameter.setCategory(category);
        // The cascade on comboValues saves the parameter's combo values with it.
        getSession().save(parameter);
    }

    @Override
    public boolean updateValue(String value, SystemParameter parameter) {
        String previous = parameter.getValueString();
        parameter.setValue(value);
        // Compares stored text, so an input of "007" when "7" is stored for a LONG, or a
        // re-entered password, reports no change and skips the merge.
        if (Objects.equals(previous, parameter.getValueString())) {
            return false;
        }
        getSession().merge(parameter);
        return true;
    }

    @Override
    public boolean updateComboValues(SystemParameter parameter, List<ComboValue> comboValues) {
        List<String> values = values(comboValues);
        // Order counts: ["a","b"] against ["b","a"] is a change.
        if (values.equals(values(parameter.getComboValues()))) {
            return false;
        }
        // The old rows go in one bulk delete, and the new list, which the merge then cascades to,
        // takes their place.
        getSession().createQuery("delete from ComboValue where parameter.id = :id")
                .setParameter("id", parameter.getId())
                .executeUpdate();
        parameter.setComboValues(comboValues);
        // Keeps the selection valid: stored "c" with new values ["a","b"] becomes "a"; an empty
        // list keeps the old value.
        if (!values.isEmpty() && !values.contains(parameter.getValueString())) {
            parameter.setValue(values.get(0));
        }
        getSession().merge(parameter);
        return true;
    }

    private static List<String> values(List<ComboValue> comboValues) {
        return comboValues.stream().map(ComboValue::getValue).collect(Collectors.toList());
    }

    @Override
    public void delete(String parameterKey) throws SystemParameterNotExists {
        SystemParameter parameter = getParameter(parameterKey);
        if (parameter == null) {
            throw new SystemParameterNotExists(parameterKey);
        }
        // Deleting the parameter cascades to its combo values.
        getSession().delete(parameter);
    }
}
