// Part of the LMS back end's stand-in (see LmsServer).
package lms;

final class BookApi {

    static void register(LmsServer server) {
    }
}
