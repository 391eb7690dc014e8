// Stand-in for an obfuscated mDNS service listener type (d.a.i); the code uses it as a type only.
package d.a;

public interface i {
}
