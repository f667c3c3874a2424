package kotlin.text;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import kotlin.jvm.functions.Function1;

import ui.u_2;

/**
 * Gathers string and character-sequence helpers in one class. Each static method forwards to o_2,
 * p_2, r_2, g_2, h_2 or n_2 with the same arguments in the same order and returns that method's
 * result unchanged. No method keeps state or does work of its own, so results and exceptions come
 * entirely from the target. Because f_2 extends r_2, r_2's public static methods can also be
 * reached through f_2.
 */
public abstract class f_2 extends r_2 {
    /**
     * o_2 backs A, B, C, D, E, m, n, p, q, r, s, t, v, w and z; each passes its parameters
     * straight through, so the order here must match o_2's.
     */
    public static String A(String s, String s1, String s2, boolean z, int i, Object o) {
        return o_2.A(s, s1, s2, z, i, o);
    }

    /**
     * p_2 backs A0, C0, F0, G0, H, H0, I, J, Q, T, U, Y, Z, i0, j0, k0, q0, r0 and z0, each as a
     * single call.
     */
    public static String A0(String s, String s1, String s2, int i, Object o) {
        return p_2.A0(s, s1, s2, i, o);
    }

    public static boolean B(String s, String s1, int i, boolean z) {
        return o_2.B(s, s1, i, z);
    }

    public static boolean C(String s, String s1, boolean z) {
        return o_2.C(s, s1, z);
    }

    public static String C0(String s, char c, String s1, int i, Object o) {
        return p_2.C0(s, c, s1, i, o);
    }

    public static boolean D(String s, String s1, int i, boolean z, int i1, Object o) {
        return o_2.D(s, s1, i, z, i1, o);
    }

    public static boolean E(String s, String s1, boolean z, int i, Object o) {
        return o_2.E(s, s1, z, i, o);
    }

    public static String F0(String s, char c, String s1, int i, Object o) {
        return p_2.F0(s, c, s1, i, o);
    }

    public static String G0(String s, String s1, String s2, int i, Object o) {
        return p_2.G0(s, s1, s2, i, o);
    }

    public static boolean H(CharSequence sequence, CharSequence sequence1, boolean z) {
        return p_2.H(sequence, sequence1, z);
    }

    public static CharSequence H0(CharSequence sequence) {
        return p_2.H0(sequence);
    }

    public static boolean I(CharSequence sequence, char c, boolean z, int i, Object o) {
        return p_2.I(sequence, c, z, i, o);
    }

    public static boolean J(CharSequence sequence, CharSequence sequence1, boolean z, int i, Object o) {
        return p_2.J(sequence, sequence1, z, i, o);
    }

    /**
     * Even though f_2 extends r_2, the call names r_2 directly; J0 and K0 are the only methods
     * that forward to it.
     */
    public static char J0(CharSequence sequence) {
        return r_2.J0(sequence);
    }

    public static String K0(String s, int i) {
        return r_2.K0(s, i);
    }

    public static int Q(CharSequence sequence, String s, int i, boolean z) {
        return p_2.Q(sequence, s, i, z);
    }

    public static int T(CharSequence sequence, char c, int i, boolean z, int i1, Object o) {
        return p_2.T(sequence, c, i, z, i1, o);
    }

    public static int U(CharSequence sequence, String s, int i, boolean z, int i1, Object o) {
        return p_2.U(sequence, s, i, z, i1, o);
    }

    public static int Y(CharSequence sequence, char c, int i, boolean z, int i1, Object o) {
        return p_2.Y(sequence, c, i, z, i1, o);
    }

    public static int Z(CharSequence sequence, String s, int i, boolean z, int i1, Object o) {
        return p_2.Z(sequence, s, i, z, i1, o);
    }

    /**
     * Declares IOException so that any IOException thrown by g_2.a reaches the caller.
     */
    public static void a(Appendable appendable, Object o, Function1 function) throws IOException {
        g_2.a(appendable, o, function);
    }

    /**
     * h_2 backs f and h.
     */
    public static String f(String s) {
        return h_2.f(s);
    }

    public static String h(String s, String s1, int i, Object o) {
        return h_2.h(s, s1, i, o);
    }

    /**
     * n_2 backs i and k, which return boxed Integer and Long rather than primitives.
     */
    public static Integer i(String s) {
        return n_2.i(s);
    }

    public static String i0(String s, CharSequence sequence) {
        return p_2.i0(s, sequence);
    }

    public static String j0(String s, CharSequence sequence) {
        return p_2.j0(s, sequence);
    }

    public static Long k(String s) {
        return n_2.k(s);
    }

    public static String k0(String s, CharSequence sequence) {
        return p_2.k0(s, sequence);
    }

    public static String m(char[] cs) {
        return o_2.m(cs);
    }

    public static String n(char[] cs, int i, int i1) {
        return o_2.n(cs, i, i1);
    }

    public static boolean p(String s, String s1, boolean z, int i, Object o) {
        return o_2.p(s, s1, z, i, o);
    }

    public static boolean q(String s, String s1, boolean z) {
        return o_2.q(s, s1, z);
    }

    public static List q0(CharSequence sequence, char[] cs, boolean z, int i, int i1, Object o) {
        return p_2.q0(sequence, cs, z, i, i1, o);
    }

    public static boolean r(String s, String s1, boolean z, int i, Object o) {
        return o_2.r(s, s1, z, i, o);
    }

    public static List r0(CharSequence sequence, String[] ss, boolean z, int i, int i1, Object o) {
        return p_2.r0(sequence, ss, z, i, i1, o);
    }

    /**
     * Returns the Comparator that o_2.s builds from the given u_2; f_2 adds no ordering of its
     * own.
     */
    public static Comparator s(u_2 u_) {
        return o_2.s(u_);
    }

    public static boolean t(CharSequence sequence) {
        return o_2.t(sequence);
    }

    /**
     * Eight arguments reach o_2.v untouched. Swapping two of the int parameters would still
     * compile, so their order must be kept exactly.
     */
    public static boolean v(String s, int i, String s1, int i1, int i2, boolean z, int i3, Object o) {
        return o_2.v(s, i, s1, i1, i2, z, i3, o);
    }

    public static String w(CharSequence sequence, int i) {
        return o_2.w(sequence, i);
    }

    public static String z(String s, char c, char c1, boolean z, int i, Object o) {
        return o_2.z(s, c, c1, z, i, o);
    }

    public static String z0(String s, char c, String s1, int i, Object o) {
        return p_2.z0(s, c, s1, i, o);
    }
}
