/*
 * Reads file versions by primary key in the current transaction's session.
 */
package com.valdador.pwfl.archive;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class FileServiceImpl implements FileService {

    @Autowired
    private SessionFactory sessionFactory;

    @Override
    public WfFile getFile(long id) {
        // An unknown id gives null rather than an exception.
        return sessionFactory.getCurrentSession().get(WfFile.class, id);
    }
}
