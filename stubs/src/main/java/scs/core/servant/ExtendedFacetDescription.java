// Stand-in for SCS's ExtendedFacetDescription: a facet's name and the class of its servant.
package scs.core.servant;

public class ExtendedFacetDescription {
    final String name;
    final String className;

    public ExtendedFacetDescription(String name, String interfaceName, String className) {
        this.name = name;
        this.className = className;
    }
}
