/*
 * Forwards active-record calls on an entity to one EntityManager kept in a static field. Every
 * instance shares that manager, and each setEntityManager call replaces it. Before the first call,
 * the operations throw NullPointerException.
 */
package io.quarkus.hibernate.orm.panache;

import javax.persistence.EntityManager;
import javax.persistence.MappedSuperclass;

/**
 * Base for active-record entities: each operation runs on the EntityManager that the
 * application hands in with {@link #setEntityManager(EntityManager)}.
 */
@MappedSuperclass
public class PanacheEntityBase {

    private static EntityManager entityManager;

    public static void setEntityManager(EntityManager entityManager) {
        PanacheEntityBase.entityManager = entityManager;
    }

    public EntityManager getEntityManager() {
        return entityManager;
    }

    public void persist() {
        getEntityManager().persist(this);
    }

    public void persistAndFlush() {
        // Persisting first means the flush writes this entity's insert along with any other
        // pending changes.
        persist();
        flush();
    }

    public void delete() {
        getEntityManager().remove(this);
    }

    public void flush() {
        getEntityManager().flush();
    }

    public boolean isPersistent() {
        return getEntityManager().contains(this);
    }
}
