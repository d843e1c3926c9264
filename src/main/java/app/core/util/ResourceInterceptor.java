package app.core.util;

/** The request filter under this version's name: see {@link lib.common.util.ResourceInterceptor}. */
public class ResourceInterceptor extends lib.common.util.ResourceInterceptor {
}
