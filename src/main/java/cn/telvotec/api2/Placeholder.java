/*
 * Empty type with a package-private constructor; it holds no state.
 */
package cn.telvotec.api2;

public final class Placeholder {
    Placeholder() {
    }
}
