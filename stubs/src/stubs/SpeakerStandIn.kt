// Stand-in for the speakers of a home network (AirPlay and Google Cast devices): one process per
// speaker, started inside the test LAN (stubs/testlan.sh), advertised by JmDNS like the real
// devices so that the program finds it by its own discovery code, answering as AirPlayStandIn or
// CastStandIn does and playing what it gets into the Room.
package stubs

import java.net.InetAddress
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo

/** What a speaker stand-in is told on its command line (`--key value` pairs). */
class SpeakerOptions(args: Array<String>) {
    private val map = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val kind = map["kind"] ?: "airplay"
    val name = map["name"] ?: "Stand-in"
    val address = map["address"] ?: "192.168.77.11"
    val model = map["model"] ?: if (kind == "cast") "Google Home Mini" else "AudioAccessory5,1"
    val port = map["port"]?.toInt() ?: if (kind == "cast") 8009 else 7000
    val mac = map["mac"] ?: ("AA:BB:CC:" + address.split('.').last().toInt().toString(16).padStart(2, '0') + ":00:01").uppercase()
    val manufacturer = map["manufacturer"] ?: ""
    val group = map["group"] ?: ""
    val password = map["password"]
    val latencyMs = map["latency"]?.toInt() ?: 0
    val airPlay2 = map["airplay2"] != "no"
    /** The AirTunes version in the OPTIONS reply; 980 and up make AUTO pick AirPlay 2. */
    val version = map["version"] ?: if (airPlay2) "990.2.1" else "220.68"
    /** Where the room's microphone listens (the sound-device stand-in). */
    val room = map["room"] ?: "192.168.77.1:47000"
    val answerOffer = map["offer"] != "no"
}

/** Advertises [o] on the network as its kind does; the returned JmDNS is closed to withdraw it. */
fun advertise(o: SpeakerOptions): JmDNS {
    val jmdns = JmDNS.create(InetAddress.getByName(o.address), "standin-" + o.address.replace('.', '-'))
    if (o.kind == "cast") {
        val txt = mapOf("id" to "standin" + o.address.replace(".", ""), "md" to o.model, "fn" to o.name,
            "ca" to "2052", "st" to "0", "ve" to "05", "rs" to "")
        jmdns.registerService(ServiceInfo.create("_googlecast._tcp.local.", "Standin-" + o.name.replace(' ', '-'), o.port, 0, 0, txt))
    } else {
        val txt = mutableMapOf("model" to o.model, "am" to o.model, "features" to "0x4A7FDFD5,0x3C155FDE",
            "macAddress" to o.mac, "srcvers" to o.version, "acl" to "0", "manufacturer" to o.manufacturer)
        if (o.password != null) txt["pw"] = "true"
        if (o.group.isNotEmpty()) { txt["gid"] = o.group; txt["gpn"] = o.group }
        jmdns.registerService(ServiceInfo.create("_airplay._tcp.local.", o.name, o.port, 0, 0, txt))
        val raopName = o.mac.replace(":", "") + "@" + o.name
        jmdns.registerService(ServiceInfo.create("_raop._tcp.local.", raopName, o.port, 0, 0, txt))
    }
    return jmdns
}

fun main(args: Array<String>) {
    val o = SpeakerOptions(args)
    if (o.kind == "cast") CastStandIn(o).start() else AirPlayStandIn(o).start()
    val jmdns = advertise(o)
    println("${o.kind} stand-in \"${o.name}\" on ${o.address}:${o.port}")
    Runtime.getRuntime().addShutdownHook(Thread { jmdns.close() })
    Thread.currentThread().join()
}
