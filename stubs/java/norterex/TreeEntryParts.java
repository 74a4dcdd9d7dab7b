// Stand-ins for the types of NorteRex's repository entries (AbstractTreeNode) that this fragment lacks.
package norterex;

interface TreeEntry {
    Repository getRepository();

    RelativePath getPath();

    RelativePath getParentPath();
}

enum NodeKind {
    PRIMARY, SECONDARY, GROUP
}

interface TreeContext {
}

interface NodeDetails {
}

interface NodeOptions {
}
