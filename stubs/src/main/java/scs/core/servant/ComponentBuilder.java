// Stand-in for SCS's ComponentBuilder: activates each facet's servant and an IComponent that answers for them.
package scs.core.servant;

import java.util.HashMap;
import java.util.Map;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.Servant;

import scs.core.ComponentId;
import scs.core.IComponentPOA;

public class ComponentBuilder {
    private final POA poa;

    public ComponentBuilder(POA poa, ORB orb) {
        this.poa = poa;
    }

    public ComponentContext newComponent(ExtendedFacetDescription[] facets, Object[] receptacles, ComponentId id)
            throws Exception {
        Map<String, org.omg.CORBA.Object> references = new HashMap<>();
        for (ExtendedFacetDescription facet : facets) {
            Servant servant = (Servant) Class.forName(facet.className).getConstructor().newInstance();
            references.put(facet.name, poa.servant_to_reference(servant));
        }
        return new ComponentContext(poa.servant_to_reference(new IComponentPOA() {
            public org.omg.CORBA.Object getFacetByName(String facet) {
                return references.get(facet);
            }

            public ComponentId getComponentId() {
                return id;
            }
        }));
    }
}
