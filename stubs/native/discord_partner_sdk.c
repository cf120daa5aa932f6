/* Stand-in for the Discord partner SDK library: NativeDiscord only loads it. */
