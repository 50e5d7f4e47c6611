/*
 * Spring transactional service that stores comments through the inherited Hibernate DAO and lists
 * them by process id. Each public method runs in a transaction because of the class-level
 * annotation.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("commentService")
@Transactional
public class CommentServiceImpl extends HibernateEditableDao<Comment, Long> implements CommentService {

    @Override
    public void createComment(Comment comment) {
        save(comment);
    }

    @Override
    public List<Comment> getCommentsForProcess(String processId) {
        // Ordering by id after timestamp fixes the order of comments that share the same
        // timestamp.
        return findByCriteria(DetachedCriteria.forClass(Comment.class).add(Restrictions.eq("processId", processId))
                .addOrder(Order.asc("timestamp")).addOrder(Order.asc("id")));
    }
}
