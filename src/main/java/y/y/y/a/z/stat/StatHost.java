package y.y.y.a.z.stat;

/** The link service whose requests ProtoStatManager counts (LinkManager). */
public interface StatHost {
}
