// Stand-in for Firebase components: one component, its optional name and the factory that makes it;
// withFactory gives the same component with another factory.
package com.google.firebase.components;

public final class Component<T> {

    private final String name;
    private final ComponentFactory<T> factory;

    private Component(String name, ComponentFactory<T> factory) {
        this.name = name;
        this.factory = factory;
    }

    /**
     * The interface argument is ignored in this stub, unlike Firebase, whose builder records it as
     * the interface the component provides.
     */
    public static <T> Builder<T> builder(Class<T> anInterface) {
        return new Builder<>();
    }

    public String getName() {
        return name;
    }

    public ComponentFactory<T> getFactory() {
        return factory;
    }

    public Component<T> withFactory(ComponentFactory<T> newFactory) {
        return new Component<>(name, newFactory);
    }

    public static final class Builder<T> {
        private String name;
        private ComponentFactory<T> factory;

        private Builder() {
        }

        public Builder<T> name(String name) {
            this.name = name;
            return this;
        }

        public Builder<T> factory(ComponentFactory<T> factory) {
            this.factory = factory;
            return this;
        }

        public Component<T> build() {
            if (factory == null) {
                throw new IllegalStateException("Missing required property: factory.");
            }
            return new Component<>(name, factory);
        }
    }
}
