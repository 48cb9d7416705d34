package io.quarkus.hibernate.orm.panache;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;

/**
 * A small entity for the tests and the example.
 */
@Entity
public class Book extends PanacheEntity {
    @Id
    @GeneratedValue
    public Long id;
    public String title;

    @Override
    public String toString() {
        return "Book " + id + ": " + title;
    }

    // A SessionFactory for this entity on an in-memory H2 database.
    static SessionFactory sessionFactory() {
        return new Configuration()
                .setProperty(AvailableSettings.URL, "jdbc:h2:mem:books;DB_CLOSE_DELAY=-1")
                .setProperty(AvailableSettings.HBM2DDL_AUTO, "create-drop")
                .addAnnotatedClass(Book.class)
                .buildSessionFactory();
    }
}
