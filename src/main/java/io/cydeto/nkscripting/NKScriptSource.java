/*
 * Immutable script text, with the filename that load() writes as its sourceURL and the namespace
 * it belongs to.
 */
package io.cydeto.nkscripting;

public class NKScriptSource {
    public final String source;
    public final String filename;
    public final String namespace;

    public NKScriptSource(String source, String filename, String namespace) {
        this.source = source;
        this.filename = filename;
        this.namespace = namespace;
    }
}
