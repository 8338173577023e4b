/*
 * Stand-in for the host platform's entity design metadata: only its id (the entity's number).
 */
package kd.bos.metadata.entity;

public class EntityMetadata {

    private final String id;

    public EntityMetadata(String id) {
        this.id = id;
    }
}
