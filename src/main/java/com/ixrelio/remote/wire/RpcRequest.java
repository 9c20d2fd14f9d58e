/*
 * Names one remote call by bean and method and carries its parameter type names and its arguments
 * as JSON trees, one per position.
 */
package com.ixrelio.remote.wire;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

/**
 * One call addressed by bean name and method name, with the parameter type
 * names and a per-argument JSON tree. {@code paramTypes} and {@code args} may
 * be null on the wire; the {@code *OrEmpty} accessors treat that as empty.
 */
public record RpcRequest(String bean, String method, List<String> paramTypes, List<JsonNode> args) {

    /**
     * An absent list and an empty one look the same to callers.
     */
    public List<String> paramTypesOrEmpty() {
        return paramTypes == null ? List.of() : paramTypes;
    }

    public List<JsonNode> argsOrEmpty() {
        return args == null ? List.of() : args;
    }
}
