// Stand-in for the host API: kinds of OLAP metadata.
package kd.bos.olap.metadata;

public enum MetadataTypes {
    Cube
}
