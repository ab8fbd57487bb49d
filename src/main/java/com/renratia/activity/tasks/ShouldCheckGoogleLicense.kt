/*
 * Callable singleton returning true only when TocaConfiguration targets GooglePlay and has a
 * non-null, non-empty license key.
 */
package com.renratia.activity.tasks

import com.renratia.TocaConfiguration

internal object ShouldCheckGoogleLicense : () -> Boolean {
  override fun invoke(): Boolean =
      TocaConfiguration.Platform.GooglePlay == TocaConfiguration.platform
          && !TocaConfiguration.GOOGLE_PLAY_LICENSE_KEY.isNullOrEmpty()
}
