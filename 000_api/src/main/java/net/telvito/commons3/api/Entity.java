package net.telvito.commons3.api;

/**
 * Marker of the entities that services return.
 */
public interface Entity {
}
