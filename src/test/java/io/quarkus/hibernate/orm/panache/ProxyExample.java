package io.quarkus.hibernate.orm.panache;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.ProxyConfiguration;
import org.hibernate.proxy.pojo.bytebuddy.ByteBuddyInterceptor;

/**
 * Example: saves the titles given as arguments (or two sample titles) in an in-memory H2
 * database, then reaches the first row through a PanacheEntityHibernateProxy and the next
 * through a PanacheEntityBaseHibernateProxy, as Hibernate's proxy factory would set them up.
 */
public class ProxyExample {

    public static void main(String[] args) {
        List<String> titles = args.length > 0 ? List.of(args) : List.of("Dune", "Emma");
        try (SessionFactory factory = sessionFactory(); Session session = factory.openSession()) {
            session.beginTransaction();
            PanacheEntityBase.setEntityManager(session);
            List<Long> ids = new ArrayList<>();
            for (String title : titles) {
                Book book = new Book();
                book.title = title;
                book.persist();
                ids.add(book.id);
            }
            session.flush();
            session.clear();

            PanacheEntityBase[] proxies = {new PanacheEntityHibernateProxy(), new PanacheEntityBaseHibernateProxy()};
            for (int i = 0; i < proxies.length && i < ids.size(); i++) {
                PanacheEntityBase proxy = lazyBook(proxies[i], session, ids.get(i));
                System.out.println(proxy.getClass().getSimpleName() + ": initialized " + Hibernate.isInitialized(proxy)
                        + ", id " + ((HibernateProxy) proxy).getHibernateLazyInitializer().getIdentifier());
                System.out.println("  isPersistent: " + proxy.isPersistent());
                System.out.println("  toString: " + proxy.toString());
                proxy.delete();
                proxy.flush();
                System.out.println("  rows left after delete and flush: "
                        + session.createQuery("select count(b) from Book b").getSingleResult());
            }
            session.getTransaction().commit();
        }
    }

    // A SessionFactory for Book on an in-memory H2 database.
    static SessionFactory sessionFactory() {
        return new Configuration()
                .setProperty(AvailableSettings.URL, "jdbc:h2:mem:books;DB_CLOSE_DELAY=-1")
                .setProperty(AvailableSettings.HBM2DDL_AUTO, "create-drop")
                .addAnnotatedClass(Book.class)
                .buildSessionFactory();
    }

    // Sets Hibernate's interceptor on the proxy for the Book with this id, as its proxy factory does.
    static <P extends PanacheEntityBase> P lazyBook(P proxy, Session session, Long id) {
        ((ProxyConfiguration) proxy).$$_hibernate_set_interceptor(new ByteBuddyInterceptor(Book.class.getName(), Book.class,
                new Class[] {HibernateProxy.class}, id, null, null, null, (SharedSessionContractImplementor) session, false));
        return proxy;
    }
}
