package app.ads.metrics

/** What an adapter was loaded for; metrics read it back as a config. */
interface AdState
