/*
 * Stand-in for the native route engine libdsRoute, which com.garralin.ime.route.jna.JnaInvoke
 * loads through JNA. It knows no road network: it plans plain straight legs from the origin
 * through the waypoints, in order, to the destination, one step per leg. Distances are in km
 * (haversine on the WGS-84 mean radius, from the x = longitude, y = latitude degrees given),
 * durations in minutes at a fixed 60 km/h. mode, type and the barrier are not used.
 *
 * The struct layout matches RouteResultStructure and RouteStepStructure.
 */
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define EARTH_RADIUS_KM 6371.0088
#define SPEED_KM_PER_MIN (60.0 / 60.0)

typedef struct RouteStep {
    double distance;   /* km */
    double duration;   /* minutes */
    char *instruction; /* UTF-8 */
    char *geometry;    /* WKT LINESTRING of the leg */
} RouteStep;

typedef struct RouteResult {
    double distance; /* km */
    double duration; /* minutes */
    RouteStep *steps;
    int numSteps;
    struct RouteResult *next; /* always NULL: one result */
} RouteResult;

static int dataLoaded = 0;

/* Accepts the route data file if it is an existing regular file: 1 when accepted, 0 otherwise. */
int InitRSystem(const char *routeDataFile)
{
    struct stat st;
    dataLoaded = routeDataFile != NULL && stat(routeDataFile, &st) == 0 && S_ISREG(st.st_mode);
    return dataLoaded;
}

static double haversineKm(double x1, double y1, double x2, double y2)
{
    const double rad = M_PI / 180.0;
    double dLat = (y2 - y1) * rad;
    double dLon = (x2 - x1) * rad;
    double a = sin(dLat / 2) * sin(dLat / 2)
               + cos(y1 * rad) * cos(y2 * rad) * sin(dLon / 2) * sin(dLon / 2);
    return 2 * EARTH_RADIUS_KM * asin(sqrt(a > 1 ? 1 : a));
}

/* Formats into a new buffer of the right size; NULL when out of memory. */
__attribute__((format(printf, 1, 2)))
static char *format(const char *fmt, ...)
{
    va_list args;
    va_start(args, fmt);
    int len = vsnprintf(NULL, 0, fmt, args);
    va_end(args);
    if (len < 0) {
        return NULL;
    }
    char *text = malloc((size_t) len + 1);
    if (text == NULL) {
        return NULL;
    }
    va_start(args, fmt);
    vsnprintf(text, (size_t) len + 1, fmt, args);
    va_end(args);
    return text;
}

void dsFreeRouteResult(RouteResult **result)
{
    if (result == NULL) {
        return;
    }
    RouteResult *node = *result;
    while (node != NULL) {
        RouteResult *next = node->next;
        if (node->steps != NULL) {
            for (int i = 0; i < node->numSteps; i++) {
                free(node->steps[i].instruction);
                free(node->steps[i].geometry);
            }
            free(node->steps);
        }
        free(node);
        node = next;
    }
    *result = NULL;
}

/*
 * Writes one result to *result (NULL when nothing was planned: no data loaded, bad waypoints or
 * out of memory) and returns the number of results, 1 or 0. waypoints holds x0,y0,x1,y1,...
 * The barrier comes from a Java byte[] without a terminating NUL, so it is not read.
 */
int Routing(RouteResult **result, double startX, double startY, double endX, double endY,
            int mode, int type, const double *waypoints, int count, const char *barrier)
{
    (void) mode;
    (void) type;
    (void) barrier;
    if (result == NULL) {
        return 0;
    }
    *result = NULL;
    if (!dataLoaded || count < 0 || (count > 0 && waypoints == NULL)) {
        return 0;
    }

    int numPoints = count + 2;
    double *xs = malloc(sizeof(double) * (size_t) numPoints);
    double *ys = malloc(sizeof(double) * (size_t) numPoints);
    RouteResult *route = calloc(1, sizeof(RouteResult));
    if (xs == NULL || ys == NULL || route == NULL) {
        free(xs);
        free(ys);
        free(route);
        return 0;
    }
    xs[0] = startX;
    ys[0] = startY;
    for (int i = 0; i < count; i++) {
        xs[i + 1] = waypoints[2 * i];
        ys[i + 1] = waypoints[2 * i + 1];
    }
    xs[numPoints - 1] = endX;
    ys[numPoints - 1] = endY;

    route->steps = calloc((size_t) numPoints - 1, sizeof(RouteStep));
    if (route->steps == NULL) {
        free(xs);
        free(ys);
        free(route);
        return 0;
    }
    route->numSteps = numPoints - 1;

    int ok = 1;
    for (int i = 0; i < route->numSteps; i++) {
        RouteStep *step = &route->steps[i];
        step->distance = haversineKm(xs[i], ys[i], xs[i + 1], ys[i + 1]);
        step->duration = step->distance / SPEED_KM_PER_MIN;
        if (i < count) {
            step->instruction = format("沿直线行驶到途经点%d", i + 1);
        } else {
            step->instruction = format("沿直线行驶到终点");
        }
        step->geometry = format("LINESTRING (%.15g %.15g, %.15g %.15g)", xs[i], ys[i], xs[i + 1], ys[i + 1]);
        if (step->instruction == NULL || step->geometry == NULL) {
            ok = 0;
        }
        route->distance += step->distance;
        route->duration += step->duration;
    }
    free(xs);
    free(ys);

    if (!ok) {
        dsFreeRouteResult(&route);
        return 0;
    }
    *result = route;
    return 1;
}
