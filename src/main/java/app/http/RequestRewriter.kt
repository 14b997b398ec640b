package app.http

/**
 * A request together with the substitution applied to its strings: a string in and a string out.
 */
class RequestRewriter(
  val request: RequestSpec,
  private val substitute: (String) -> String,
) {
  /**
   * Only the given string is rewritten; the held request stays unchanged.
   */
  fun rewrite(value: String): String = substitute(value)
}
