/*
 * Checks that the Panache proxies, once ProxyExample.lazyBook gives them Hibernate's interceptor
 * for a saved Book, pass each Panache operation and each Object method to the loaded entity. It
 * also checks that they load lazily and serialize by identifier. Each test runs both proxy types
 * in its own session and transaction. saveBook stores one Book and clears the session, and
 * rollback undoes the test's changes. The last test leaves the interceptor unset and checks the
 * stub results.
 */
package io.quarkus.hibernate.orm.panache;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.ProxyConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class HibernateProxyTest {
    static SessionFactory factory;
    Session session;
    Book book;

    @BeforeAll
    static void build() {
        factory = ProxyExample.sessionFactory();
    }

    @BeforeEach
    void saveBook() {
        session = factory.openSession();
        session.beginTransaction();
        // Panache operations on the proxies reach this session through the static manager.
        PanacheEntityBase.setEntityManager(session);
        book = new Book();
        book.title = "Dune";
        book.persist();
        // The flush writes the row and gives book its generated id. The clear then detaches it, so
        // the proxy has to load the Book from the table instead of finding it in the session.
        session.flush();
        session.clear();
    }

    @AfterEach
    void rollback() {
        session.getTransaction().rollback();
        session.close();
    }

    /**
     * Builds a fresh pair of proxies for each test method, because each test sets its own
     * interceptor on them.
     */
    static Stream<PanacheEntityBase> proxies() {
        return Stream.of(new PanacheEntityHibernateProxy(), new PanacheEntityBaseHibernateProxy());
    }

    <P extends PanacheEntityBase> P lazy(P proxy) {
        return ProxyExample.lazyBook(proxy, session, book.id);
    }

    // Reads the database over JDBC, which flushes nothing.
    Object column(String sql) {
        return session.doReturningWork(connection -> {
            try (ResultSet result = connection.createStatement().executeQuery(sql)) {
                return result.next() ? result.getObject(1) : null;
            }
        });
    }

    @ParameterizedTest
    @MethodSource("proxies")
    void panacheOperationsReachTheLoadedEntity(PanacheEntityBase proxy) {
        lazy(proxy);
        assertTrue(proxy.isPersistent());
        assertSame(session, proxy.getEntityManager());

        // This changes the loaded Book directly, so the new title reaches the table only if
        // persistAndFlush on the proxy flushes that instance.
        Book loaded = (Book) ((HibernateProxy) proxy).getHibernateLazyInitializer().getImplementation();
        loaded.title = "Emma";
        proxy.persistAndFlush();
        assertEquals("Emma", column("select title from Book"));

        proxy.delete();
        proxy.flush();
        assertEquals(0L, column("select count(*) from Book"));
        assertFalse(proxy.isPersistent());
    }

    @ParameterizedTest
    @MethodSource("proxies")
    void objectMethodsGoThroughTheInterceptor(PanacheEntityBase proxy) {
        lazy(proxy);
        assertTrue(proxy.equals(proxy));
        // session.get returns the real Book, which the proxy must not equal.
        assertFalse(proxy.equals(session.get(Book.class, book.id)));
        assertEquals(System.identityHashCode(proxy), proxy.hashCode());
        assertEquals(book.toString(), proxy.toString());
    }

    @ParameterizedTest
    @MethodSource("proxies")
    void cloneReachesTheInterceptor(PanacheEntityBase proxy) throws Exception {
        List<Method> methods = new ArrayList<>();
        ((ProxyConfiguration) proxy).$$_hibernate_set_interceptor((instance, method, arguments) -> {
            assertEquals(0, arguments.length);
            methods.add(method);
            return instance;
        });
        Object clone = proxy instanceof PanacheEntityHibernateProxy
                ? ((PanacheEntityHibernateProxy) proxy).clone()
                : ((PanacheEntityBaseHibernateProxy) proxy).clone();
        assertSame(proxy, clone);
        assertEquals(List.of(Object.class.getDeclaredMethod("clone")), methods);
    }

    @ParameterizedTest
    @MethodSource("proxies")
    void lazyInitializerLoadsOnFirstCall(PanacheEntityBase proxy) {
        HibernateProxy hibernateProxy = (HibernateProxy) lazy(proxy);
        assertFalse(Hibernate.isInitialized(proxy));
        // The identifier comes from the interceptor without loading anything. The first Panache
        // call is what loads the proxy.
        assertEquals(book.id, hibernateProxy.getHibernateLazyInitializer().getIdentifier());
        assertFalse(Hibernate.isInitialized(proxy));
        proxy.isPersistent();
        assertTrue(Hibernate.isInitialized(proxy));
    }

    @ParameterizedTest
    @MethodSource("proxies")
    void unloadedProxySerializesAsHibernateProxy(PanacheEntityBase proxy) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(lazy(proxy));
        }
        // The unloaded proxy comes back as a HibernateProxy that still holds the saved Book's id.
        Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(book.id, ((HibernateProxy) read).getHibernateLazyInitializer().getIdentifier());
    }

    @ParameterizedTest
    @MethodSource("proxies")
    void withoutInterceptorEveryCallGivesItsStub(PanacheEntityBase proxy) throws Exception {
        // With no interceptor, each call returns a default value and the Panache operations do
        // nothing. The Book from saveBook therefore stays in the table.
        assertFalse(proxy.isPersistent());
        assertEquals(0, proxy.hashCode());
        assertFalse(proxy.equals(proxy));
        assertNull(proxy.toString());
        assertNull(proxy.getEntityManager());
        assertNull(((HibernateProxy) proxy).writeReplace());
        proxy.persist();
        proxy.persistAndFlush();
        proxy.delete();
        proxy.flush();
        assertEquals(1L, column("select count(*) from Book"));
    }
}
