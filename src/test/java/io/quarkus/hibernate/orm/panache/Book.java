package io.quarkus.hibernate.orm.panache;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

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
}
