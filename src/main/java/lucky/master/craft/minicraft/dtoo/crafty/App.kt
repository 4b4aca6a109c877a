package lucky.master.craft.minicraft.dtoo.crafty

import android.app.Application
import androidx.work.Configuration

/** WorkManager initializes on demand from this configuration. */
class App : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
