/*
 * Models every CORBA TypeCode kind in one class, with long bit masks over TCKind values deciding
 * which fields, accessors and wire parameters apply to a kind. Each accessor first resolves a
 * recursive placeholder through real(), which asks the ORB's TypeCodeFactory, then checks the kind
 * against a mask and throws BadKind on a mismatch. compare and copyOf work only through the public
 * TypeCode API, so TypeCodes of other ORBs take part; impl turns such a TypeCode into a
 * TypeCodeImpl. write and read share a positions map across one top-level TypeCode to produce and
 * follow indirections. copy streams a value of the type field by field.
 */
package com.ibm.rmi.corba;

import com.ibm.rmi.iiop.CDRInputStream;
import com.ibm.rmi.iiop.CDROutputStream;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.omg.CORBA.Any;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.BAD_TYPECODE;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.UnionMember;
import org.omg.CORBA.ValueMember;
import org.omg.CORBA.TypeCodePackage.BadKind;
import org.omg.CORBA.TypeCodePackage.Bounds;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * A TypeCode of any kind. Structs, unions, exceptions and values with a repository id are kept
 * by the ORB that made them (TypeCodeFactory), so that a recursive placeholder made by
 * create_recursive_tc for that id resolves to them; a recursive sequence
 * (create_recursive_sequence_tc) takes the TypeCode it is nested in at its offset as its element
 * type when that TypeCode is made. Marshalled per CDR: simple kinds by kind alone, string, wstring
 * and fixed with their parameters, the others with an encapsulation; a TypeCode met again within
 * one top-level TypeCode (a recursive one) goes out as an indirection.
 */
public class TypeCodeImpl extends TypeCode
{
    private static final long serialVersionUID = 0L;

    // the kind of a recursive placeholder until it resolves
    private static final int TK_RECURSIVE = -1;

    /**
     * Bit k is set for each TCKind value k listed, and a kind is tested with (mask & 1L << kind).
     * These are the kinds that answer id() and name(); COMPLEX_KINDS also builds on them to pick
     * the kinds marshalled as an encapsulation.
     */
    private static final long ID_KINDS = bits(new int[] { 14, 15, 16, 17, 21, 22, 29, 30, 31, 32, 33 });
    /**
     * The kinds with named members. MEMBER_TYPE_KINDS leaves out one of them, enum, whose members
     * have names but no types.
     */
    private static final long MEMBER_KINDS = bits(new int[] { 15, 16, 17, 22, 29 });
    private static final long MEMBER_TYPE_KINDS = bits(new int[] { 15, 16, 22, 29 });
    /**
     * The kinds that answer length(). Those also in CONTENT_KINDS carry their length inside their
     * encapsulation; the rest carry it as a bare ulong after the kind.
     */
    private static final long LENGTH_KINDS = bits(new int[] { 18, 19, 20, 27 });
    /**
     * The kinds that answer content_type(). content holds their element, original or boxed type.
     */
    private static final long CONTENT_KINDS = bits(new int[] { 19, 20, 21, 30 });
    // kinds whose CDR parameters are an encapsulation
    private static final long COMPLEX_KINDS = ID_KINDS | bits(new int[] { 19, 20 });
    /**
     * The kinds whose TypeCode is fully given by the kind. The two that are also in LENGTH_KINDS
     * get a shared instance of length 0 here, but read builds a fresh one to hold the bound from
     * the stream.
     */
    private static final long PRIMITIVE_KINDS = bits(new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 18, 23, 24, 25, 26, 27 });
    // kinds whose values are Java objects: objref, any, TypeCode, Principal, value, value_box, abstract_interface
    private static final long REFERENCE_KINDS = bits(new int[] { 11, 12, 13, 14, 29, 30, 32 });

    /**
     * Indexed by kind. A slot stays null for a kind with no shared instance, and get_primitive_tc
     * turns that into BAD_PARAM.
     */
    private static final TypeCodeImpl[] primitives = new TypeCodeImpl[30];

    static {
        for (int k = 0; k < primitives.length; k++)
            if ((PRIMITIVE_KINDS & 1L << k) != 0)
                primitives[k] = new TypeCodeImpl(k);
        // objref and value are not in PRIMITIVE_KINDS but still get fixed instances:
        // CORBA::Object, and ValueBase with no members and a tk_null concrete base.
        primitives[TCKind._tk_objref] = new TypeCodeImpl(null, TCKind._tk_objref, "IDL:omg.org/CORBA/Object:1.0", "Object");
        primitives[TCKind._tk_value] = new TypeCodeImpl(null, TCKind._tk_value, "IDL:omg.org/CORBA/ValueBase:1.0", "ValueBase",
                                                        (short) 0, primitives[TCKind._tk_null], new ValueMember[0]);
    }

    /**
     * Used to register and resolve placeholders and to build union labels. It is null for the
     * shared instances and for the copies copyOf builds, and it is lost on serialization. Without
     * a TypeCodeFactory ORB, a placeholder cannot resolve.
     */
    private transient com.ibm.rmi.ORB orb;
    private int kind;
    /**
     * Empty rather than null when none is given, so id.length() and equals need no null check.
     */
    private String id = "";
    private String name = "";
    /**
     * Holds the member names of struct, union, except, enum and value. memberTypes runs parallel
     * to it, except for enum, whose memberTypes stays empty.
     */
    private String[] memberNames = new String[0];
    private TypeCode[] memberTypes = new TypeCode[0];
    /**
     * Union labels, parallel to the members. The default member's label is an octet Any. labels is
     * null for every other kind, and visibilities is null except for values.
     */
    private Any[] labels;
    private short[] visibilities;
    private TypeCode discriminator;
    /**
     * Index of the union's default member, or -1 when it has none.
     */
    private int defaultIndex = -1;
    // sequence or array element, alias original, boxed type, or concrete base of a value
    private TypeCode content;
    // string, wstring or sequence bound, array length
    private int length;
    // of a recursive sequence not nested yet
    private int recursionOffset;
    private short digits;
    private short scale;
    private short typeModifier;

    /**
     * Sets one bit per kind; for example, { 0, 3 } gives 1 | 8 = 9. Every kind used in the masks
     * is below 64.
     */
    private static long bits(int[] kinds)
    {
        long mask = 0;
        for (int i = 0; i < kinds.length; i++)
            mask |= 1L << kinds[i];
        return mask;
    }

    /**
     * Sets only the kind. The shared instances use it, and read and copyOf start from it before
     * filling the fields directly.
     */
    public TypeCodeImpl(int kind)
    {
        this.kind = kind;
    }

    /**
     * objref, native, abstract_interface, local_interface
     */
    public TypeCodeImpl(com.ibm.rmi.ORB orb, int kind, String id, String name)
    {
        this(kind);
        this.orb = orb;
        // A null id or name is stored as the empty string.
        this.id = id == null ? "" : id;
        this.name = name == null ? "" : name;
    }

    /**
     * struct, except
     */
    public TypeCodeImpl(com.ibm.rmi.ORB orb, int kind, String id, String name, StructMember[] members)
    {
        this(orb, kind, id, name);
        memberNames = new String[members.length];
        memberTypes = new TypeCode[members.length];
        for (int i = 0; i < members.length; i++) {
            memberNames[i] = members[i].name;
            memberTypes[i] = members[i].type;
        }
        // Must come after the members are set, because it rewrites member types that are
        // placeholders or unbound recursive sequences.
        enclose();
    }

    public TypeCodeImpl(com.ibm.rmi.ORB orb, int kind, String id, String name, TypeCode discriminator, UnionMember[] members)
    {
        this(orb, kind, id, name);
        this.discriminator = discriminator;
        memberNames = new String[members.length];
        memberTypes = new TypeCode[members.length];
        labels = new Any[members.length];
        for (int i = 0; i < members.length; i++) {
            memberNames[i] = members[i].name;
            memberTypes[i] = members[i].type;
            labels[i] = members[i].label;
            // An octet label marks the default member. If several labels are octets, the last of
            // them becomes the default.
            if (labels[i].type().kind().value() == TCKind._tk_octet)
                defaultIndex = i;
        }
        enclose();
    }

    /**
     * enum
     */
    public TypeCodeImpl(com.ibm.rmi.ORB orb, int kind, String id, String name, String[] members)
    {
        this(orb, kind, id, name);
        // Cloned, so the caller cannot change the member names afterwards.
        memberNames = members.clone();
    }

    /**
     * alias, value_box
     */
    public TypeCodeImpl(com.ibm.rmi.ORB orb, int kind, String id, String name, TypeCode original)
    {
        this(orb, kind, id, name);
        content = original;
    }

    /**
     * string, wstring
     */
    public TypeCodeImpl(com.ibm.rmi.ORB orb, int kind, int bound)
    {
        this(orb, kind, null, null);
        // The bound, where 0 means unbounded.
        length = bound;
    }

    /**
     * sequence, array
     */
    public TypeCodeImpl(com.ibm.rmi.ORB orb, int kind, int bound, TypeCode element)
    {
        this(orb, kind, bound);
        content = element;
    }

    /**
     * A sequence of the TypeCode it is nested in, offset levels up.
     */
    public TypeCodeImpl(com.ibm.rmi.ORB orb, int kind, int bound, int offset)
    {
        this(orb, kind, bound);
        // content stays null until enclose of the TypeCode offset levels up binds it. Offset 1 is
        // the struct, union or value that holds this sequence as a member.
        recursionOffset = offset;
    }

    public TypeCodeImpl(com.ibm.rmi.ORB orb, int kind, short digits, short scale)
    {
        this(orb, kind, null, null);
        this.digits = digits;
        this.scale = scale;
    }

    public TypeCodeImpl(com.ibm.rmi.ORB orb, int kind, String id, String name, short modifier, TypeCode base, ValueMember[] members)
    {
        // The value_box constructor stores base in content, where concrete_base_type reads it.
        // base may be null for a value with no concrete base.
        this(orb, kind, id, name, base);
        typeModifier = modifier;
        memberNames = new String[members.length];
        memberTypes = new TypeCode[members.length];
        visibilities = new short[members.length];
        for (int i = 0; i < members.length; i++) {
            memberNames[i] = members[i].name;
            memberTypes[i] = members[i].type;
            visibilities[i] = members[i].access;
        }
        enclose();
    }

    /**
     * A placeholder for the TypeCode of the given id that encloses it.
     */
    public TypeCodeImpl(com.ibm.rmi.ORB orb, String id)
    {
        // Has kind TK_RECURSIVE. Every accessor goes through real(), so the placeholder acts as
        // whatever TypeCode is registered for id once one exists.
        this(orb, TK_RECURSIVE, id, null);
    }

    /**
     * The TypeCode of a basic type, of CORBA::Object or of CORBA::ValueBase.
     */
    public static TypeCode get_primitive_tc(TCKind tcKind)
    {
        int k = tcKind.value();
        // Refuses kinds past the table and kinds with no shared instance, such as fixed.
        if (k >= primitives.length || primitives[k] == null)
            throw new BAD_PARAM("No primitive TypeCode of kind " + k, 1330446338, CompletionStatus.COMPLETED_NO);
        return primitives[k];
    }

    /**
     * A constructed TypeCode with members: registered for its placeholders, and taken as the
     * element type of the recursive sequences and in place of the placeholders for its id among
     * its members (so that those stand for this one, not for a later TypeCode of the same id).
     */
    private void enclose()
    {
        // Registers this TypeCode under its id, replacing any earlier one of that id. An empty id,
        // or an ORB that is not a TypeCodeFactory, registers nothing.
        if (id.length() > 0 && orb instanceof TypeCodeFactory)
            ((TypeCodeFactory) orb).setTypeCode(id, this);
        for (int i = 0; i < memberTypes.length; i++) {
            // A member that is a placeholder for this id is replaced by this object itself.
            if (standsFor(memberTypes[i]))
                memberTypes[i] = this;
            TypeCode t = memberTypes[i];
            // Walks a chain of nested sequences and arrays, with depth 1 at the member's own
            // sequence. Example: for a struct Node whose member is sequence<sequence<Node>> made
            // with offset 2, depth 1 finds the outer sequence with the inner one as its content.
            // Depth 2 then finds the inner sequence with null content and offset 2, so its content
            // becomes this Node.
            for (int depth = 1; t instanceof TypeCodeImpl; depth++) {
                TypeCodeImpl s = (TypeCodeImpl) t;
                if (s.kind != TCKind._tk_sequence && s.kind != TCKind._tk_array)
                    break;
                // && binds tighter than ||, so this matches an unbound sequence whose offset
                // equals this depth, or one whose element is a placeholder for this id.
                if (s.content == null && s.recursionOffset == depth || standsFor(s.content))
                    s.content = this;
                // After a binding, t is this TypeCode; it is no sequence or array, so the loop
                // ends.
                t = s.content;
            }
        }
    }

    private boolean standsFor(TypeCode placeholder)
    {
        // Only an unresolved placeholder with this TypeCode's id matches. Placeholders for other
        // ids are left for their own enclosing TypeCode.
        return placeholder instanceof TypeCodeImpl && ((TypeCodeImpl) placeholder).kind == TK_RECURSIVE
            && ((TypeCodeImpl) placeholder).id.equals(id);
    }

    /**
     * This TypeCode, or for a placeholder the TypeCode it stands for.
     */
    private TypeCodeImpl real()
    {
        if (kind != TK_RECURSIVE)
            return this;
        // Looked up on every call, so a placeholder follows the latest TypeCode registered for its
        // id.
        TypeCodeImpl tc = orb instanceof TypeCodeFactory ? ((TypeCodeFactory) orb).getTypeCode(id) : null;
        if (tc == null)
            throw new BAD_TYPECODE("Recursive TypeCode " + id + " is not resolved", 1229125029, CompletionStatus.COMPLETED_NO);
        return tc;
    }

    private TypeCodeImpl check(long kinds) throws BadKind
    {
        TypeCodeImpl t = real();
        // The kind tested here is never TK_RECURSIVE, because real() has already resolved it.
        if ((kinds & 1L << t.kind) == 0)
            throw new BadKind();
        return t;
    }

    private TypeCodeImpl check(long kinds, int index) throws BadKind, Bounds
    {
        TypeCodeImpl t = check(kinds);
        // Members are counted by memberNames, which every kind with members fills.
        if (index < 0 || index >= t.memberNames.length)
            throw new Bounds();
        return t;
    }

    // ---------------------------------------------------------------------------------------
    // org.omg.CORBA.TypeCode

    public TCKind kind()
    {
        // An unresolved placeholder throws BAD_TYPECODE here, not a TCKind for -1.
        return TCKind.from_int(real().kind);
    }

    public String id() throws BadKind
    {
        // Returns the empty string, not null, when no id was given.
        return check(ID_KINDS).id;
    }

    public String name() throws BadKind
    {
        return check(ID_KINDS).name;
    }

    public int member_count() throws BadKind
    {
        return check(MEMBER_KINDS).memberNames.length;
    }

    public String member_name(int index) throws BadKind, Bounds
    {
        return check(MEMBER_KINDS, index).memberNames[index];
    }

    public TypeCode member_type(int index) throws BadKind, Bounds
    {
        // enum passes member_count and member_name but is refused here with BadKind.
        return check(MEMBER_TYPE_KINDS, index).memberTypes[index];
    }

    public Any member_label(int index) throws BadKind, Bounds
    {
        // The default member's label comes back as an octet Any, not as a discriminator value.
        return check(1L << TCKind._tk_union, index).labels[index];
    }

    public TypeCode discriminator_type() throws BadKind
    {
        return check(1L << TCKind._tk_union).discriminator;
    }

    public int default_index() throws BadKind
    {
        return check(1L << TCKind._tk_union).defaultIndex;
    }

    public int length() throws BadKind
    {
        return check(LENGTH_KINDS).length;
    }

    public TypeCode content_type() throws BadKind
    {
        // Null for a recursive sequence that no enclosing TypeCode has bound yet.
        return check(CONTENT_KINDS).content;
    }

    public short fixed_digits() throws BadKind
    {
        return check(1L << TCKind._tk_fixed).digits;
    }

    public short fixed_scale() throws BadKind
    {
        return check(1L << TCKind._tk_fixed).scale;
    }

    public short member_visibility(int index) throws BadKind, Bounds
    {
        return check(1L << TCKind._tk_value, index).visibilities[index];
    }

    public short type_modifier() throws BadKind
    {
        return check(1L << TCKind._tk_value).typeModifier;
    }

    public TypeCode concrete_base_type() throws BadKind
    {
        // For a value, content holds the concrete base, and content_type() refuses the value kind.
        // This returns null for a value built with no base, but a value read from a stream gives
        // the tk_null TypeCode.
        return check(1L << TCKind._tk_value).content;
    }

    public boolean equal(TypeCode tc)
    {
        // Each call starts with an empty pair list.
        return compare(this, tc, false, new ArrayList());
    }

    /**
     * Equal but for aliases and names; two TypeCodes with repository ids are equivalent when
     * the ids are.
     */
    public boolean equivalent(TypeCode tc)
    {
        return compare(this, tc, true, new ArrayList());
    }

    /**
     * The same TypeCode without names and member names.
     */
    public TypeCode get_compact_typecode()
    {
        // compact is true, so a new TypeCode is built even from a TypeCodeImpl, with ids kept and
        // names blanked.
        return copyOf(this, true, new IdentityHashMap());
    }

    private static TypeCode unalias(TypeCode tc) throws BadKind
    {
        // Strips aliases one level at a time. A foreign TypeCode may throw BadKind here, which
        // compare treats as unequal.
        while (tc.kind().value() == TCKind._tk_alias)
            tc = tc.content_type();
        return tc;
    }

    /**
     * Compares through the TypeCode API, so that TypeCodes of other ORBs compare too; pairs
     * already being compared (recursive TypeCodes) count as equal.
     */
    private static boolean compare(TypeCode a, TypeCode b, boolean equivalent, List pairs)
    {
        try {
            if (equivalent) {
                // Only equivalent strips aliases. Under equal, an alias and its original differ by
                // kind.
                a = unalias(a);
                b = unalias(b);
            }
            // Placeholders are resolved before the identity test, so a placeholder and the
            // TypeCode it stands for compare equal at once.
            if (a instanceof TypeCodeImpl)
                a = ((TypeCodeImpl) a).real();
            if (b instanceof TypeCodeImpl)
                b = ((TypeCodeImpl) b).real();
            int kind = a.kind().value();
            if (a == b)
                return true;
            if (b == null || kind != b.kind().value())
                return false;
            // A pair already on the list counts as equal. This stops the walk around the cycle of
            // a recursive TypeCode; pairs are never removed, so a pair met twice is compared only
            // once.
            for (int i = 0; i < pairs.size(); i++) {
                Object[] pair = (Object[]) pairs.get(i);
                if (pair[0] == a && pair[1] == b)
                    return true;
            }
            pairs.add(new Object[] { a, b });
            long bit = 1L << kind;
            if ((bit & ID_KINDS) != 0) {
                // For equivalent, two non-empty ids decide alone, and the members are not looked
                // at. For example, two structs with id IDL:P:1.0 but different member names are
                // equivalent but not equal.
                if (equivalent && a.id().length() > 0 && b.id().length() > 0)
                    return a.id().equals(b.id());
                // Otherwise the ids must match, and under equal the names too. So an empty id
                // matches only another empty id.
                if (!a.id().equals(b.id()) || !equivalent && !a.name().equals(b.name()))
                    return false;
            }
            if ((bit & MEMBER_KINDS) != 0) {
                if (a.member_count() != b.member_count())
                    return false;
                // Member names count only for equal. Types are compared for the kinds that have
                // them, visibilities for values and labels for unions.
                for (int i = 0; i < a.member_count(); i++)
                    if (!equivalent && !a.member_name(i).equals(b.member_name(i))
                        || (bit & MEMBER_TYPE_KINDS) != 0 && !compare(a.member_type(i), b.member_type(i), equivalent, pairs)
                        || kind == TCKind._tk_value && a.member_visibility(i) != b.member_visibility(i)
                        || kind == TCKind._tk_union && !a.member_label(i).equal(b.member_label(i)))
                        return false;
            }
            if (kind == TCKind._tk_union
                && (a.default_index() != b.default_index() || !compare(a.discriminator_type(), b.discriminator_type(), equivalent, pairs)))
                return false;
            if (kind == TCKind._tk_value
                && (a.type_modifier() != b.type_modifier() || !compare(a.concrete_base_type(), b.concrete_base_type(), equivalent, pairs)))
                return false;
            // fixed has no further parameters, so digits and scale decide.
            if (kind == TCKind._tk_fixed)
                return a.fixed_digits() == b.fixed_digits() && a.fixed_scale() == b.fixed_scale();
            // The remaining kinds compare length and content where their kind has them. A kind
            // with neither, such as a basic type, is equal by kind alone.
            return ((bit & LENGTH_KINDS) == 0 || a.length() == b.length())
                && ((bit & CONTENT_KINDS) == 0 || compare(a.content_type(), b.content_type(), equivalent, pairs));
        } catch (BadKind e) {
            // Any query the other TypeCode refuses makes the pair unequal instead of throwing.
            return false;
        } catch (Bounds e) {
            return false;
        }
    }

    /**
     * A TypeCodeImpl with the parameters of the given TypeCode (of this or another ORB), names
     * left out when compact.
     */
    private static TypeCodeImpl copyOf(TypeCode tc, boolean compact, Map done)
    {
        if (tc instanceof TypeCodeImpl) {
            // A TypeCodeImpl is already the right class, so it is copied only for compact.
            // Placeholders are resolved first, so the copy never contains one at the top.
            tc = ((TypeCodeImpl) tc).real();
            if (!compact)
                return (TypeCodeImpl) tc;
        }
        // done maps each source to its copy and is filled before the parameters are copied. A
        // recursive TypeCode whose members lead back to itself therefore gets the copy in progress
        // instead of recursing forever.
        TypeCodeImpl t = (TypeCodeImpl) done.get(tc);
        if (t != null)
            return t;
        t = new TypeCodeImpl(tc.kind().value());
        done.put(tc, t);
        long bit = 1L << t.kind;
        try {
            if ((bit & ID_KINDS) != 0) {
                t.id = tc.id();
                t.name = compact ? "" : tc.name();
            }
            if ((bit & MEMBER_KINDS) != 0) {
                int n = tc.member_count();
                t.memberNames = new String[n];
                // enum gets an empty member type array, the same as the enum constructor and
                // readParameters give it.
                t.memberTypes = new TypeCode[(bit & MEMBER_TYPE_KINDS) != 0 ? n : 0];
                t.labels = t.kind == TCKind._tk_union ? new Any[n] : null;
                t.visibilities = t.kind == TCKind._tk_value ? new short[n] : null;
                for (int i = 0; i < n; i++) {
                    t.memberNames[i] = compact ? "" : tc.member_name(i);
                    if (t.memberTypes.length > 0)
                        t.memberTypes[i] = copyOf(tc.member_type(i), compact, done);
                    if (t.labels != null)
                        t.labels[i] = tc.member_label(i);
                    if (t.visibilities != null)
                        t.visibilities[i] = tc.member_visibility(i);
                }
            }
            if (t.kind == TCKind._tk_union) {
                t.discriminator = copyOf(tc.discriminator_type(), compact, done);
                t.defaultIndex = tc.default_index();
            }
            if (t.kind == TCKind._tk_value) {
                t.typeModifier = tc.type_modifier();
                // A missing base stays null rather than becoming a copy.
                t.content = tc.concrete_base_type() == null ? null : copyOf(tc.concrete_base_type(), compact, done);
            }
            if ((bit & LENGTH_KINDS) != 0)
                t.length = tc.length();
            if ((bit & CONTENT_KINDS) != 0)
                t.content = copyOf(tc.content_type(), compact, done);
            if (t.kind == TCKind._tk_fixed) {
                t.digits = tc.fixed_digits();
                t.scale = tc.fixed_scale();
            }
        } catch (BadKind e) {
            // A foreign TypeCode that refuses an accessor its own kind should answer becomes
            // BAD_TYPECODE.
            throw new BAD_TYPECODE(e.toString(), 1229125030, CompletionStatus.COMPLETED_NO);
        } catch (Bounds e) {
            throw new BAD_TYPECODE(e.toString(), 1229125030, CompletionStatus.COMPLETED_NO);
        }
        return t;
    }

    // ---------------------------------------------------------------------------------------
    // marshalling

    /**
     * Writes a TypeCode; positions maps the constructed TypeCodes already written within the
     * top-level one to the position of their kind.
     */
    public static void write(TypeCode tc, CDROutputStream out, Map positions)
    {
        // Resolves placeholders and converts foreign TypeCodes first, so positions is keyed by
        // TypeCodeImpl objects.
        TypeCodeImpl t = impl(tc);
        Integer at = (Integer) positions.get(t);
        if (at != null) {
            // Writes an indirection: -1 in place of the kind, then an offset relative to the
            // offset field itself. Example: a struct whose kind was written at 8 and is met again
            // with -1 at 40 gets 8 - 44 = -36, because get_offset is read where the offset long
            // will go.
            out.write_long(-1);
            out.write_long(at.intValue() - out.get_offset());
            return;
        }
        out.write_long(t.kind);
        long bit = 1L << t.kind;
        // The bounded strings carry just their bound after the kind; a bound of 0 means unbounded.
        if ((bit & LENGTH_KINDS & ~CONTENT_KINDS) != 0) {
            out.write_ulong(t.length);
        } else if (t.kind == TCKind._tk_fixed) {
            out.write_ushort(t.digits);
            out.write_short(t.scale);
        } else if ((bit & COMPLEX_KINDS) != 0) {
            // Records the offset of the kind just written before the parameters are written. A
            // member that leads back to this TypeCode is then written as an indirection to it.
            positions.put(t, Integer.valueOf(out.get_offset() - 4));
            // The parameters go into their own encapsulation stream, which is then written as one
            // octet sequence, and its buffer is released once copied.
            CDROutputStream enc = out.newEncapsulation();
            t.writeParameters(enc, positions);
            enc.writeOctetSequenceTo(out);
            enc.releaseBuffer();
        }
    }

    private void writeParameters(CDROutputStream out, Map positions)
    {
        // Sequence and array write their element first and their bound or length after it, with no
        // id or name.
        if (kind == TCKind._tk_sequence || kind == TCKind._tk_array) {
            write(content, out, positions);
            out.write_ulong(length);
            return;
        }
        out.write_string(id);
        out.write_string(name);
        if (kind == TCKind._tk_union) {
            write(discriminator, out, positions);
            out.write_long(defaultIndex);
        } else if (kind == TCKind._tk_value) {
            out.write_short(typeModifier);
            // A value with no concrete base writes tk_null in its place, so read gives back the
            // tk_null TypeCode rather than null.
            write(content == null ? get_primitive_tc(TCKind.tk_null) : content, out, positions);
        } else if ((1L << kind & CONTENT_KINDS) != 0) {
            write(content, out, positions);
        }
        if ((1L << kind & MEMBER_KINDS) == 0)
            return;
        out.write_ulong(memberNames.length);
        for (int i = 0; i < memberNames.length; i++) {
            if (kind == TCKind._tk_union) {
                // The stored default label is an octet, not a discriminator value, so a zero of
                // the discriminator type is written in its place.
                if (i == defaultIndex)
                    writeZero(discriminator, out);
                else
                    labels[i].write_value(out);
            }
            out.write_string(memberNames[i]);
            // enum members are written as names only.
            if (kind != TCKind._tk_enum)
                write(memberTypes[i], out, positions);
            if (kind == TCKind._tk_value)
                out.write_short(visibilities[i]);
        }
    }

    /**
     * The label written for the default member of a union: zero of the discriminator type.
     */
    private static void writeZero(TypeCode discriminator, OutputStream out)
    {
        try {
            // Aliases are stripped. Each branch writes the CDR size of its discriminator kind;
            // long, unsigned long and enum fall to the 4-byte default.
            switch (unalias(discriminator).kind().value()) {
            case TCKind._tk_short:
            case TCKind._tk_ushort:
                out.write_short((short) 0);
                break;
            case TCKind._tk_longlong:
            case TCKind._tk_ulonglong:
                out.write_longlong(0);
                break;
            case TCKind._tk_boolean:
            case TCKind._tk_char:
            case TCKind._tk_octet:
                out.write_octet((byte) 0);
                break;
            case TCKind._tk_wchar:
                out.write_wchar((char) 0);
                break;
            default:
                out.write_long(0);
            }
        } catch (BadKind e) {
            throw new BAD_TYPECODE(e.toString(), 1229125030, CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Reads a TypeCode; positions maps the positions of the constructed TypeCodes read within
     * the top-level one to them, for indirections.
     */
    public static TypeCode read(CDRInputStream in, Map positions)
    {
        int kind = in.read_long();
        // An indirection's offset is taken relative to the offset field, whose position is read
        // before the field itself, the mirror of write.
        if (kind == -1) {
            int position = in.get_offset();
            TypeCode tc = (TypeCode) positions.get(Integer.valueOf(position + in.read_long()));
            // An indirection to a position where no TypeCode was read within this top-level one is
            // refused.
            if (tc == null)
                throw new MARSHAL("Bad TypeCode indirection", 1229125031, CompletionStatus.COMPLETED_NO);
            return tc;
        }
        // Any kind outside 0 to 33, other than the -1 indirection, is refused.
        if (kind < 0 || kind > 33)
            throw new MARSHAL("Bad TypeCode kind " + kind, 1229125032, CompletionStatus.COMPLETED_NO);
        long bit = 1L << kind;
        // Basic kinds return the shared instance, so reading one allocates nothing. The bounded
        // strings fall through, because their bound comes from the stream.
        if ((bit & PRIMITIVE_KINDS & ~LENGTH_KINDS) != 0)
            return primitives[kind];
        TypeCodeImpl t = new TypeCodeImpl(kind);
        // The stream's ORB, used for union labels and for resolving placeholders.
        t.orb = (com.ibm.rmi.ORB) in.orb();
        if ((bit & LENGTH_KINDS & ~CONTENT_KINDS) != 0) {
            t.length = in.read_ulong();
        } else if (kind == TCKind._tk_fixed) {
            t.digits = in.read_ushort();
            t.scale = in.read_short();
        } else if ((bit & COMPLEX_KINDS) != 0) {
            // Recorded at the kind's offset before the parameters are read, so an indirection
            // inside them back to this TypeCode finds this object. Unlike the constructors, read
            // registers nothing with the ORB's factory.
            positions.put(Integer.valueOf(in.get_offset() - 4), t);
            // The parameters are read from the encapsulation, not from the outer stream.
            t.readParameters(in.readEncapsulation(), positions);
        }
        return t;
    }

    private void readParameters(CDRInputStream in, Map positions)
    {
        if (kind == TCKind._tk_sequence || kind == TCKind._tk_array) {
            content = read(in, positions);
            length = in.read_ulong();
            return;
        }
        id = in.read_string();
        name = in.read_string();
        if (kind == TCKind._tk_union) {
            discriminator = read(in, positions);
            defaultIndex = in.read_long();
        } else if (kind == TCKind._tk_value) {
            typeModifier = in.read_short();
            content = read(in, positions);
        } else if ((1L << kind & CONTENT_KINDS) != 0) {
            content = read(in, positions);
        }
        if ((1L << kind & MEMBER_KINDS) == 0)
            return;
        int n = in.read_ulong();
        // read_ulong returns a negative int for counts of 2^31 and more; for example, 0xFFFFFFFF
        // reads as -1. Each member takes at least one byte of the encapsulation, so a count above
        // its size is refused before arrays that large are allocated.
        if (n < 0 || n > in.getSize())
            throw new MARSHAL("TypeCode with 0x" + Integer.toHexString(n) + " members", 1229125033, CompletionStatus.COMPLETED_NO);
        memberNames = new String[n];
        // enum members are read as names only.
        memberTypes = new TypeCode[kind == TCKind._tk_enum ? 0 : n];
        labels = kind == TCKind._tk_union ? new Any[n] : null;
        visibilities = kind == TCKind._tk_value ? new short[n] : null;
        for (int i = 0; i < n; i++) {
            if (labels != null) {
                labels[i] = new AnyImpl(orb);
                // Read with the discriminator type read above, since a union's labels follow it in
                // the encapsulation.
                labels[i].read_value(in, discriminator);
                // defaultIndex was read before the members. Whatever the stream held for the
                // default member's label becomes octet 0, the in-memory default mark the union
                // constructor also uses.
                if (i == defaultIndex)
                    labels[i].insert_octet((byte) 0);
            }
            memberNames[i] = in.read_string();
            if (kind != TCKind._tk_enum)
                memberTypes[i] = read(in, positions);
            if (visibilities != null)
                visibilities[i] = in.read_short();
        }
    }

    // ---------------------------------------------------------------------------------------
    // values of this type

    /**
     * Whether values of the kind are Java objects (read and written as a whole) rather than
     * data copied by TypeCode.
     */
    static boolean isReference(int kind)
    {
        // Java masks the shift count, so 1L << -1 would test bit 63. The kind >= 0 test keeps
        // TK_RECURSIVE and other negative kinds out.
        return kind >= 0 && (REFERENCE_KINDS & 1L << kind) != 0;
    }

    /**
     * The value of a kind that isReference.
     */
    Object readReference(InputStream in)
    {
        switch (kind) {
        case TCKind._tk_any:
            return in.read_any();
        case TCKind._tk_TypeCode:
            return in.read_TypeCode();
        case TCKind._tk_Principal:
            return in.read_Principal();
        case TCKind._tk_objref:
            return in.read_Object();
        case TCKind._tk_abstract_interface:
            return ((org.omg.CORBA_2_3.portable.InputStream) in).read_abstract_interface();
        default:
            // The remaining reference kinds, value and value_box, are read as valuetypes.
            return ((org.omg.CORBA_2_3.portable.InputStream) in).read_value();
        }
    }

    void writeReference(Object value, OutputStream out)
    {
        switch (kind) {
        case TCKind._tk_any:
            out.write_any((Any) value);
            break;
        case TCKind._tk_TypeCode:
            out.write_TypeCode((TypeCode) value);
            break;
        case TCKind._tk_Principal:
            out.write_Principal((org.omg.CORBA.Principal) value);
            break;
        case TCKind._tk_objref:
            out.write_Object((org.omg.CORBA.Object) value);
            break;
        case TCKind._tk_abstract_interface:
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_abstract_interface(value);
            break;
        // A boxed value is written with this TypeCode's id as its repository id.
        case TCKind._tk_value_box:
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value((Serializable) value, id);
            break;
        default:
            ((org.omg.CORBA_2_3.portable.OutputStream) out).write_value((Serializable) value);
        }
    }

    /**
     * Copies a value of this type from one stream to the other.
     */
    void copy(InputStream in, OutputStream out)
    {
        // Resolves a placeholder, so the switch sees a real kind.
        TypeCodeImpl t = real();
        switch (t.kind) {
        case TCKind._tk_null:
        case TCKind._tk_void:
            break;
        case TCKind._tk_short:
        case TCKind._tk_ushort:
            out.write_short(in.read_short());
            break;
        case TCKind._tk_long:
        case TCKind._tk_ulong:
        // An enum value is 4 bytes on the wire, the same as a long.
        case TCKind._tk_enum:
            out.write_long(in.read_long());
            break;
        case TCKind._tk_longlong:
        case TCKind._tk_ulonglong:
            out.write_longlong(in.read_longlong());
            break;
        case TCKind._tk_float:
            out.write_float(in.read_float());
            break;
        case TCKind._tk_double:
            out.write_double(in.read_double());
            break;
        case TCKind._tk_longdouble:
            ((CDROutputStream) out).write_longdouble(((com.ibm.CORBA.iiop.CDRInputStream) in).read_longdouble());
            break;
        case TCKind._tk_boolean:
            out.write_boolean(in.read_boolean());
            break;
        case TCKind._tk_char:
            out.write_char(in.read_char());
            break;
        case TCKind._tk_wchar:
            out.write_wchar(in.read_wchar());
            break;
        case TCKind._tk_octet:
            out.write_octet(in.read_octet());
            break;
        case TCKind._tk_string:
            out.write_string(in.read_string());
            break;
        case TCKind._tk_wstring:
            out.write_wstring(in.read_wstring());
            break;
        case TCKind._tk_fixed:
            ((CDROutputStream) out).write_fixed(((CDRInputStream) in).read_fixed(t.digits, t.scale), t.digits, t.scale);
            break;
        case TCKind._tk_except:
            // An exception value starts with its repository id string, followed by its members as
            // for a struct.
            out.write_string(in.read_string());
            // fall through to the members
        case TCKind._tk_struct:
            for (int i = 0; i < t.memberTypes.length; i++)
                impl(t.memberTypes[i]).copy(in, out);
            break;
        case TCKind._tk_union:
            AnyImpl label = new AnyImpl(t.orb);
            label.read_value(in, t.discriminator);
            label.write_value(out);
            // Starts from the default member (-1 when there is none) and takes any other member
            // whose label equals the discriminator; the last match wins. Example: labels 1 and 2
            // with the default at index 2. A discriminator of 1 picks member 0, and 7 picks member
            // 2.
            int member = t.defaultIndex;
            for (int i = 0; i < t.labels.length; i++)
                if (i != t.defaultIndex && t.labels[i].equal(label))
                    member = i;
            // With no match and no default, the union carries only the discriminator.
            if (member >= 0)
                impl(t.memberTypes[member]).copy(in, out);
            break;
        case TCKind._tk_sequence:
        case TCKind._tk_array:
            // An array's length comes from its TypeCode. A sequence's length comes from the stream
            // and is written back out.
            int n = t.kind == TCKind._tk_array ? t.length : in.read_ulong();
            if (t.kind == TCKind._tk_sequence)
                out.write_ulong(n);
            TypeCodeImpl element = impl(t.content);
            // Octet elements are copied in one block instead of one at a time.
            if (element.kind == TCKind._tk_octet) {
                byte[] data = new byte[n];
                in.read_octet_array(data, 0, n);
                out.write_octet_array(data, 0, n);
            } else {
                for (int i = 0; i < n; i++)
                    element.copy(in, out);
            }
            break;
        case TCKind._tk_alias:
            impl(t.content).copy(in, out);
            break;
        default:
            // Kinds whose values are Java objects are read whole and written back. Any other kind
            // left over is refused with MARSHAL.
            if (!isReference(t.kind))
                throw new MARSHAL("Cannot marshal a value of kind " + t.kind, 1229125034, CompletionStatus.COMPLETED_NO);
            t.writeReference(t.readReference(in), out);
        }
    }

    /**
     * The TypeCodeImpl of a TypeCode, with aliases taken off.
     */
    static TypeCodeImpl realType(TypeCode tc)
    {
        TypeCodeImpl t = impl(tc);
        // Each step goes through impl, so aliases of other ORBs and placeholders are stripped as
        // well.
        while (t.kind == TCKind._tk_alias)
            t = impl(t.content);
        return t;
    }

    /**
     * The TypeCodeImpl of a TypeCode of this or another ORB.
     */
    static TypeCodeImpl impl(TypeCode tc)
    {
        // A foreign TypeCode is copied with a fresh map on each call, so two calls give two
        // distinct copies.
        return tc instanceof TypeCodeImpl ? ((TypeCodeImpl) tc).real() : copyOf(tc, false, new IdentityHashMap());
    }
}
