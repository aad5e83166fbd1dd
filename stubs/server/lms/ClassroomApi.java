// Part of the LMS back end's stand-in (see LmsServer).
package lms;

final class ClassroomApi {

    static void register(LmsServer server) {
    }
}
