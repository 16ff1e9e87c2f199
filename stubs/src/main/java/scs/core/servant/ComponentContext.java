// Stand-in for SCS's ComponentContext: holds the component's IComponent reference.
package scs.core.servant;

public class ComponentContext {
    private final org.omg.CORBA.Object component;

    ComponentContext(org.omg.CORBA.Object component) {
        this.component = component;
    }

    public org.omg.CORBA.Object getIComponent() {
        return component;
    }
}
