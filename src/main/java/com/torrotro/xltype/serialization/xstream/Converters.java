/*
 * Writes one element holding a text value and closes it at once, as a leaf of the current node.
 */
package com.torrotro.xltype.serialization.xstream;

import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class Converters {

    public static void writeNode(String name, String value, HierarchicalStreamWriter writer) {
        writer.startNode(name);
        writer.setValue(value);
        writer.endNode();
    }
}
