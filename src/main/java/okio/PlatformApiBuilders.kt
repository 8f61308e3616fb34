/*
 * Wraps constructor calls for platform HTTP option builders and a StringJoiner in static methods,
 * so each builder is created through one call here with no shared state.
 */
package okio

import android.content.Context
import android.net.http.ConnectionMigrationOptions
import android.net.http.DnsOptions
import android.net.http.HttpEngine
import android.net.http.QuicOptions
import java.util.StringJoiner

/** Static factories for builders of platform APIs that may be missing on older devices. */
object PlatformApiBuilders {

    /**
     * JvmStatic lets Java callers write PlatformApiBuilders.newConnectionMigrationOptionsBuilder()
     * without going through INSTANCE.
     */
    @JvmStatic
    fun newConnectionMigrationOptionsBuilder(): ConnectionMigrationOptions.Builder {
        return ConnectionMigrationOptions.Builder()
    }

    @JvmStatic
    fun newDnsOptionsBuilder(): DnsOptions.Builder {
        return DnsOptions.Builder()
    }

    @JvmStatic
    fun newStaleDnsOptionsBuilder(): DnsOptions.StaleDnsOptions.Builder {
        return DnsOptions.StaleDnsOptions.Builder()
    }

    /**
     * Unlike the options builders, this one needs the caller's Context, which it forwards
     * unchanged.
     */
    @JvmStatic
    fun newHttpEngineBuilder(context: Context): HttpEngine.Builder {
        return HttpEngine.Builder(context)
    }

    @JvmStatic
    fun newQuicOptionsBuilder(): QuicOptions.Builder {
        return QuicOptions.Builder()
    }

    /**
     * For example, delimiter ", " with prefix "[" and suffix "]" over a and b yields "[a, b]".
     */
    @JvmStatic
    fun newStringJoiner(delimiter: CharSequence, prefix: CharSequence, suffix: CharSequence): StringJoiner {
        return StringJoiner(delimiter, prefix, suffix)
    }

    /**
     * Has no body, so calling it returns Unit with no side effect.
     */
    @JvmStatic
    fun noOp() {
    }
}
