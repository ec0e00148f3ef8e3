/*
 * The four list filters that CategoryFragment turns into request parameters.
 */
package brarevo.minecraft.modsforminecraftpe.world.model;

public enum ContentType {
    all, mcworld, mcpack, skin

}
