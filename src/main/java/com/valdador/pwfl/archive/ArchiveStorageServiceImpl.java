/*
 * Reads directories and document classes through the current Hibernate session to build storage
 * paths.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.config.Config;

import java.io.File;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ArchiveStorageServiceImpl implements ArchiveStorageService {

    @Autowired
    private SessionFactory sessionFactory;

    @Override
    public Directory getDirectory(Long id) {
        return sessionFactory.getCurrentSession().get(Directory.class, id);
    }

    @Override
    public File getDocumentClassFolder(Long documentClassId) {
        // For an unknown class id, get returns null, so this line throws NullPointerException.
        Directory directory = sessionFactory.getCurrentSession().get(DocumentClass.class, documentClassId).getDirectory();
        File device = new File(directory.getDevice().getPath());
        // A relative device path is resolved under Config.getHomeDirectory(). An absolute one is
        // used as it stands.
        if (!device.isAbsolute()) {
            device = new File(Config.getHomeDirectory(), directory.getDevice().getPath());
        }
        // For example, device path data, directory docs and class 42 give <home>/data/docs/42.
        return new File(new File(device, directory.getName()), String.valueOf(documentClassId));
    }
}
