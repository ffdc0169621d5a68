/*
 * Groups hosts into targets. Each host not yet claimed leads a target whose members are the hosts
 * its expander returns plus itself. Members are kept only if they are in the input and not already
 * claimed, so input order decides which host leads a group.
 */
package app.airplay

object TargetResolver {
    data class Target(
        val host: String,
        val members: Set<String>,
    )

    fun expandTargets(hosts: List<String>, expander: (String) -> Set<String>): List<Target> {
        val available = hosts.toHashSet()
        val claimedHosts = hashSetOf<String>()
        val targets = mutableListOf<Target>()
        for (host in hosts) {
            // Hosts already grouped under an earlier target get no target of their own.
            if (host in claimedHosts) continue
            val members = expander(host)
                .plus(host)
                .filterNotTo(mutableSetOf()) { it !in available || it in claimedHosts }
            claimedHosts += members
            targets += Target(host, members)
        }
        return targets
    }

    fun hasMultipleTargets(targets: List<Target>): Boolean = targets.size >= 2

    /**
     * An empty list counts as not covered; otherwise each target needs at least one eligible
     * member.
     */
    fun allTargetsCovered(targets: List<Target>, eligibleHosts: Set<String>): Boolean =
        targets.isNotEmpty() && targets.all { target -> target.members.any(eligibleHosts::contains) }
}
