// Stand-in for Butter Knife's runtime Unbinder (butterknife core): clears the bindings made.
package butterknife;

public interface Unbinder {
    void unbind();
}
