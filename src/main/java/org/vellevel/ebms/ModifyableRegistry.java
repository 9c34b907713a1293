/*
 * Combines two bean sources behind Camel's Registry interface: beans from the Spring application
 * context and a map-backed SimpleRegistry that callers fill and empty at runtime. Spring injects
 * the context through setApplicationContext, and init must then run to build the composite. Every
 * lookup and find method delegates to that composite, while get, register and deregister touch
 * only the simple registry.
 */
package org.vellevel.ebms;

import java.util.Map;
import java.util.Set;

import org.apache.camel.impl.CompositeRegistry;
import org.apache.camel.impl.SimpleRegistry;
import org.apache.camel.spi.Registry;
import org.apache.camel.spring.spi.ApplicationContextRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Registry that looks up beans in the Spring application context and in a simple registry,
 * to which entries can be added and removed at runtime.
 */
public class ModifyableRegistry implements Registry, ApplicationContextAware {

    private ApplicationContext appContext;
    /**
     * Stays null until init runs, so any lookup before init fails with a NullPointerException.
     */
    private CompositeRegistry registry;
    private SimpleRegistry simpleRegistry = new SimpleRegistry();

    public ModifyableRegistry() {

    }

    /**
     * Must be called after setApplicationContext. The Spring registry is added first, so it is
     * consulted before entries added at runtime.
     */
    public void init() {
        registry = new CompositeRegistry();
        registry.addRegistry(new ApplicationContextRegistry(appContext));
        registry.addRegistry(simpleRegistry);
    }

    @Override
    public <T> T lookupByNameAndType(String name, Class<T> type) {
        return registry.lookupByNameAndType(name, type);
    }

    @Override
    public Object lookupByName(String name) {
        return registry.lookupByName(name);
    }

    @Override
    public <T> Map<String, T> findByTypeWithName(Class<T> type) {
        return registry.findByTypeWithName(type);
    }

    @Override
    public <T> Set<T> findByType(Class<T> type) {
        return registry.findByType(type);
    }

    @Override
    public Object lookup(String name) {
        return registry.lookup(name);
    }

    @Override
    public <T> T lookup(String name, Class<T> type) {
        return registry.lookup(name, type);
    }

    @Override
    public <T> Map<String, T> lookupByType(Class<T> type) {
        return registry.lookupByType(type);
    }

    public Object get(Object key) {
        return simpleRegistry.get(key);
    }

    /**
     * Returns the value previously stored under the key, or null if there was none. An existing
     * entry under the same key is replaced.
     */
    public Object register(String key, Object value) {
        return simpleRegistry.put(key, value);
    }

    public Object deregister(Object key) {
        return simpleRegistry.remove(key);
    }

    @Override
    public void setApplicationContext(ApplicationContext appContext) {
        this.appContext = appContext;
    }
}
