package com.privarel.utils

import android.graphics.Path
import java.io.Serializable

/**
 * A copy of a Path that can be put in a Bundle with putSerializable.
 */
class PathSerializable(path: Path) : Path(path), Serializable
