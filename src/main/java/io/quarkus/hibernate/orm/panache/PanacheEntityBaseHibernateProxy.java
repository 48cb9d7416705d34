/*
 * Lets Hibernate hand out a PanacheEntityBase that is not yet loaded. Each overridden entity,
 * Object and HibernateProxy method calls ProxyConfiguration.InterceptorDispatcher.intercept with
 * its own Method handle, its arguments, a stub value of the right return type and this instance's
 * interceptor. The Method handles are resolved once in the static initializer and shared by every
 * instance. The interceptor belongs to each instance and stays null until
 * $$_hibernate_set_interceptor is called. Any throwable from dispatch goes back to the caller
 * through rethrow, so checked exceptions leave these methods without being declared.
 */
package io.quarkus.hibernate.orm.panache;

import java.lang.reflect.Method;

import javax.persistence.EntityManager;

import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.hibernate.proxy.ProxyConfiguration;

/**
 * Hibernate proxy for {@link PanacheEntityBase}: every call is routed through the
 * proxy interceptor, which falls back to the stub value while no interceptor is set.
 */
public class PanacheEntityBaseHibernateProxy extends PanacheEntityBase implements HibernateProxy, ProxyConfiguration{
    /**
     * The empty array tells the dispatcher the method takes no arguments. The interceptor field is
     * read on every call, so one set after construction applies to later calls.
     */
    public void delete(){
        try {
        ProxyConfiguration.InterceptorDispatcher.intercept(this,deleteMethod,new Object[0],null,$$_hibernate_interceptor);
        } catch (Throwable throwable) {
            // The leading throw only tells the compiler the catch block cannot complete; rethrow
            // itself never returns, and the caught throwable propagates as it is.
            throw rethrow(throwable);
        }
    }
    public void flush(){
        try {
        ProxyConfiguration.InterceptorDispatcher.intercept(this,flushMethod,new Object[0],null,$$_hibernate_interceptor);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }
    public void persist(){
        try {
        ProxyConfiguration.InterceptorDispatcher.intercept(this,persistMethod,new Object[0],null,$$_hibernate_interceptor);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }
    public void persistAndFlush(){
        try {
        ProxyConfiguration.InterceptorDispatcher.intercept(this,persistAndFlushMethod,new Object[0],null,$$_hibernate_interceptor);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }
    /**
     * The stub is false rather than null because the result is unboxed to a primitive boolean, and
     * unboxing a null Boolean throws NullPointerException.
     */
    public boolean isPersistent(){
        try {
        return (Boolean) ProxyConfiguration.InterceptorDispatcher.intercept(this,isPersistentMethod,new Object[0],false,$$_hibernate_interceptor);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }
    public EntityManager getEntityManager(){
        try {
        return (EntityManager) ProxyConfiguration.InterceptorDispatcher.intercept(this,getEntityManagerMethod,new Object[0],null,$$_hibernate_interceptor);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

@Override
    public boolean equals(Object o) {
        try {
        // The compared object is passed in a one-element array so the interceptor receives it as
        // the call's single argument.
        return (boolean) ProxyConfiguration.InterceptorDispatcher.intercept(this, equalsMethod, new Object[] {o}, false, $$_hibernate_interceptor);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

@Override
    public String toString() {
        try {
        return (String) ProxyConfiguration.InterceptorDispatcher.intercept(this,toStringMethod, new Object[0],null,$$_hibernate_interceptor);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public int hashCode() {
        try {
        // 0 is the int stub. Equality and hashing both go through the interceptor, not through
        // Object's identity versions.
        return (int) ProxyConfiguration.InterceptorDispatcher.intercept(this, hashCodeMethod, new Object[0], 0, $$_hibernate_interceptor);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        try {
        return ProxyConfiguration.InterceptorDispatcher.intercept(this, cloneMethod, new Object[0], null, $$_hibernate_interceptor);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Java serialization calls writeReplace and writes its result in place of this object, so the
     * interceptor decides the serialized form.
     */
    public Object writeReplace(){
        try {
        return ProxyConfiguration.InterceptorDispatcher.intercept(this,writeReplaceMethod,new Object[0],null,$$_hibernate_interceptor);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public LazyInitializer getHibernateLazyInitializer() {
        try {
        return (LazyInitializer) ProxyConfiguration.InterceptorDispatcher.intercept(this,getHibernateLazyInitializerMethod,new Object[0],null,$$_hibernate_interceptor);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

/**
 * Plain unsynchronised assignment that replaces any earlier interceptor.
 */
@Override
    public void $$_hibernate_set_interceptor(ProxyConfiguration.Interceptor interceptor) {
        $$_hibernate_interceptor=interceptor;
    }

    /**
     * Per-instance and null until the setter runs; each delegating method hands it straight to the
     * dispatcher.
     */
    private ProxyConfiguration.Interceptor $$_hibernate_interceptor;
    private static final Method toStringMethod;
    private static final Method persistMethod;
    private static final Method getHibernateLazyInitializerMethod;
    private static final Method getEntityManagerMethod;
    private static final Method persistAndFlushMethod;
    private static final Method equalsMethod;
    private static final Method writeReplaceMethod;
    private static final Method cloneMethod; //protected, so looked up as a declared method
    private static final Method hashCodeMethod;
    private static final Method deleteMethod;
    private static final Method flushMethod;
    private static final Method isPersistentMethod;

    static{
        // getMethod finds public methods, declared or inherited, on the named type. The entity
        // operations therefore resolve on PanacheEntityBase, and toString, equals and hashCode
        // resolve on Object.
        try {
            toStringMethod = Object.class.getMethod("toString");
            persistMethod = PanacheEntityBase.class.getMethod("persist");
            getHibernateLazyInitializerMethod = HibernateProxy.class.getMethod("getHibernateLazyInitializer");
            getEntityManagerMethod = PanacheEntityBase.class.getMethod("getEntityManager");
            persistAndFlushMethod = PanacheEntityBase.class.getMethod("persistAndFlush");
            equalsMethod = Object.class.getMethod("equals",Object.class);
            writeReplaceMethod = HibernateProxy.class.getMethod("writeReplace");
            cloneMethod = Object.class.getDeclaredMethod("clone");
            hashCodeMethod = Object.class.getMethod("hashCode");
            deleteMethod = PanacheEntityBase.class.getMethod("delete");
            flushMethod = PanacheEntityBase.class.getMethod("flush");
            isPersistentMethod = PanacheEntityBase.class.getMethod("isPersistent");
        } catch (Throwable throwable) {
            // If a lookup fails, for example with NoSuchMethodException, the exception escapes the
            // static initializer. The JVM then reports ExceptionInInitializerError, and the class
            // cannot be used afterwards.
            throw rethrow(throwable);
        }
    }

    // rethrows the original throwable unchanged, without wrapping it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so it never fails at run time. At each call site
        // T is inferred as RuntimeException, which lets checked throwables pass without a throws
        // clause.
        throw (T) thrown;
    }

}
