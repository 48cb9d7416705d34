package io.quarkus.hibernate.orm.panache;

import javax.persistence.MappedSuperclass;

/**
 * Base for active-record entities that declare their own {@code @Id}.
 */
@MappedSuperclass
public class PanacheEntity extends PanacheEntityBase {
}
