// Native part of the app: board detection for VisionAdapter and FEN generation for PositionDataAdapter.
#include <jni.h>
#include <opencv2/calib3d.hpp>
#include <opencv2/imgproc.hpp>
#include <algorithm>
#include <cctype>
#include <climits>
#include <cmath>
#include <map>
#include <string>
#include <vector>

using namespace cv;

namespace {

// Grey-level difference between light and dark squares at which a lattice point counts fully.
const double CONTRAST = 16;
// Frames are searched at this size at most; the corners are refined on the full frame.
const int WORK_SIZE = 640;

Point2d apply(const Matx33d& G, double u, double v) {
    Vec3d p = G * Vec3d(u, v, 1);
    return Point2d(p[0] / p[2], p[1] / p[2]);
}

bool sample(const Mat& img, Point2d p, double& out) {
    if (!(p.x >= 0 && p.y >= 0 && p.x < img.cols - 1 && p.y < img.rows - 1)) return false;
    int x = (int) p.x, y = (int) p.y;
    double fx = p.x - x, fy = p.y - y;
    const uchar* r0 = img.ptr<uchar>(y);
    const uchar* r1 = img.ptr<uchar>(y + 1);
    out = (r0[x] * (1 - fx) + r0[x + 1] * fx) * (1 - fy) + (r1[x] * (1 - fx) + r1[x + 1] * fx) * fy;
    return true;
}

/*
 * G maps the lattice of square corners to the image; on the board, u and v run 0..8 over the
 * playing area. The squares that touch lattice point (i, j) (only those of the board if onBoard)
 * are sampled a little in from it, so round pieces on them are missed, and weighted by their colour
 * parity: about +c or -c on a real board, c being half the light/dark difference. Where four
 * squares meet, unequal diagonal squares (an edge or a T of the frame, not a corner of four squares)
 * take that much off. shift moves all samples in the image.
 */
bool pointValue(const Mat& img, const Matx33d& G, int i, int j, double& v, Point2d shift, bool onBoard) {
    double q[2][2], sum = 0;
    int n = 0;
    for (int dj = 0; dj < 2; dj++)
        for (int di = 0; di < 2; di++) {
            int ci = i - 1 + di, cj = j - 1 + dj;
            if (onBoard && (ci < 0 || cj < 0 || ci > 7 || cj > 7)) continue;
            q[dj][di] = 0;
            for (double d : {0.1, 0.2}) {
                double s;
                if (!sample(img, apply(G, i + (di ? d : -d), j + (dj ? d : -d)) + shift, s)) return false;
                q[dj][di] += s / 2;
            }
            sum += (ci + cj) & 1 ? -q[dj][di] : q[dj][di];
            n++;
        }
    v = sum / n;
    if (n == 4) {
        double uneven = (std::abs(q[0][0] - q[1][1]) + std::abs(q[0][1] - q[1][0])) / 4;
        v = v < 0 ? std::min(0.0, v + uneven) : std::max(0.0, v - uneven);
    }
    return true;
}

// Checkerboard evidence of the lattice points in [lo, hi]; its sign tells which parity is light.
double score(const Mat& img, const Matx33d& G, Point lo, Point hi, bool onBoard) {
    double s = 0, v;
    for (int j = lo.y; j <= hi.y; j++)
        for (int i = lo.x; i <= hi.x; i++)
            if (pointValue(img, G, i, j, v, Point2d(), onBoard)) s += std::max(-1.0, std::min(1.0, v / CONTRAST));
    return s;
}

// All 77 points of the board that touch two or four squares (the four board corners touch one).
double boardScore(const Mat& img, const Matx33d& G) {
    double v, corners = 0;
    for (int k = 0; k < 4; k++)
        if (pointValue(img, G, k % 2 * 8, k / 2 * 8, v, Point2d(), true)) corners += std::max(-1.0, std::min(1.0, v / CONTRAST));
    return score(img, G, Point(0, 0), Point(8, 8), true) - corners;
}

double cellSize(const Matx33d& G, int i, int j) {
    return (norm(apply(G, i + 1, j) - apply(G, i - 1, j)) + norm(apply(G, i, j + 1) - apply(G, i, j - 1))) / 4;
}

/*
 * Moves each lattice point in [lo, hi] onto the saddle point of the squares' corner nearby, keeps
 * those that still look like a corner of four squares of the right parity and refits G to them.
 * Returns the inliers; found gets their bounds.
 */
int refine(const Mat& img, Matx33d& G, double sign, Point lo, Point hi, Rect* found = nullptr) {
    std::vector<Point2f> lattice, points;
    std::vector<double> values;
    double cells = 0;
    for (int j = lo.y; j <= hi.y; j++)
        for (int i = lo.x; i <= hi.x; i++) {
            Point2d p = apply(G, i, j);
            double cell = cellSize(G, i, j), v;
            int w = std::max(2, std::min(25, (int) (cell * 0.2)));
            if (!(p.x > w + 1 && p.y > w + 1 && p.x < img.cols - w - 2 && p.y < img.rows - w - 2)) continue;
            std::vector<Point2f> c{Point2f(p)};
            cornerSubPix(img, c, Size(w, w), Size(-1, -1), TermCriteria(TermCriteria::EPS | TermCriteria::COUNT, 20, 0.03));
            Point2d moved = Point2d(c[0]) - p;
            if (norm(moved) > 0.35 * cell || !pointValue(img, G, i, j, v, moved, false) || v * sign < CONTRAST / 3) continue;
            lattice.emplace_back((float) i, (float) j);
            points.push_back(c[0]);
            values.push_back(v * sign);
            cells += cell;
        }
    if (points.size() < 6) return 0;
    // Weak points, well below the typical corner, are edges of the board.
    std::vector<double> sorted = values;
    std::nth_element(sorted.begin(), sorted.begin() + sorted.size() / 2, sorted.end());
    for (size_t k = values.size(); k-- > 0;)
        if (values[k] < sorted[sorted.size() / 2] / 2) lattice.erase(lattice.begin() + k), points.erase(points.begin() + k);
    if (points.size() < 6) return 0;
    Mat mask;
    Mat H = findHomography(lattice, points, RANSAC, std::max(1.0, 0.05 * cells / points.size()), mask);
    if (H.empty()) return 0;
    G = Matx33d(H);
    if (found) {
        // Bounds of the lattice lines holding two inliers or more: a lone corner beyond is a piece.
        std::map<int, int> cols, rows;
        for (size_t k = 0; k < lattice.size(); k++)
            if (mask.at<uchar>((int) k)) cols[(int) lattice[k].x]++, rows[(int) lattice[k].y]++;
        Point lo(INT_MAX, INT_MAX), hi(INT_MIN, INT_MIN);
        for (auto& c : cols)
            if (c.second > 1) lo.x = std::min(lo.x, c.first), hi.x = std::max(hi.x, c.first);
        for (auto& r : rows)
            if (r.second > 1) lo.y = std::min(lo.y, r.first), hi.y = std::max(hi.y, r.first);
        *found = lo.x > hi.x || lo.y > hi.y ? Rect() : Rect(lo, hi + Point(1, 1));
    }
    return countNonZero(mask);
}

/*
 * Single squares of either colour, split from their diagonal neighbours, as lattices whose cell
 * (0, 0) is that square, best checkerboard around them first.
 */
std::vector<std::pair<double, Matx33d>> seeds(const Mat& img) {
    Mat bin, part;
    std::vector<std::pair<double, Matx33d>> found;
    std::vector<Point2f> unit{{0, 0}, {1, 0}, {1, 1}, {0, 1}};
    // Light, then dark parts against the mean of a few squares around, for small to large squares.
    for (int pass = 0; pass < 6; pass++) {
        adaptiveThreshold(img, bin, 255, ADAPTIVE_THRESH_MEAN_C, pass % 2 ? THRESH_BINARY_INV : THRESH_BINARY,
                          std::min(img.cols, img.rows) / (16 >> pass / 2) | 3, pass % 2 ? 4 : -4);
        erode(bin, part, Mat());
        std::vector<std::vector<Point>> contours;
        findContours(part, contours, RETR_LIST, CHAIN_APPROX_SIMPLE);
        for (const auto& c : contours) {
            double area = contourArea(c);
            if (area < 4e-4 * img.total() || area > img.total() / 40.0) continue;
            std::vector<Point> poly;
            approxPolyDP(c, poly, 0.08 * arcLength(c, true), true);
            if (poly.size() != 4 || !isContourConvex(poly) || contourArea(poly) < 0.8 * area) continue;
            // Image-clockwise (y down) from the corner nearest the image origin.
            std::vector<Point2f> q(poly.begin(), poly.end());
            if ((q[1] - q[0]).cross(q[2] - q[1]) < 0) std::reverse(q.begin(), q.end());
            int first = 0;
            for (int k = 1; k < 4; k++)
                if (q[k].x + q[k].y < q[first].x + q[first].y) first = k;
            std::rotate(q.begin(), q.begin() + first, q.end());
            // The erosion took a pixel off each side.
            Point2f centre = (q[0] + q[1] + q[2] + q[3]) / 4;
            float grow = 1 + 8 / (float) arcLength(q, true);
            for (auto& p : q) p = centre + (p - centre) * grow;
            Matx33d G(getPerspectiveTransform(unit, q));
            found.emplace_back(score(img, G, Point(-1, -1), Point(2, 2), false), G);
        }
    }
    std::sort(found.begin(), found.end(), [](const auto& a, const auto& b) { return std::abs(a.first) > std::abs(b.first); });
    return found;
}

/*
 * Grows the lattice of a seed square ring by ring over the corners of four squares it finds, then
 * places the 8x8 board where those corners are inner ones and the checkerboard fits best. Returns
 * the inner corners that fit the board.
 */
int fitBoard(const Mat& img, const Mat& smooth, Matx33d& G, double sign) {
    Rect box(0, 0, 2, 2);
    int n = 0;
    for (int ring = 0; ring < 8; ring++) {
        Rect found;
        Matx33d next = G;
        int m = refine(img, next, sign, box.tl() - Point(1, 1), box.br(), &found);
        if (m < 6 || found.width > 7 || found.height > 7) return 0;
        G = next;
        n = m;
        if (found == box) break;
        box = found;
    }
    if (n < 16) return 0;
    Matx33d start = G;
    double best = -1;
    for (int v0 = box.br().y - 8; v0 < box.y; v0++)
        for (int u0 = box.br().x - 8; u0 < box.x; u0++) {
            Matx33d board = start * Matx33d(1, 0, u0, 0, 1, v0, 0, 0, 1);
            double s = std::abs(boardScore(smooth, board));
            if (s > best) best = s, G = board;
        }
    for (int round = 0; round < 2; round++) n = refine(img, G, boardScore(smooth, G) < 0 ? -1 : 1, Point(1, 1), Point(7, 7));
    return n;
}

// Corners of the inner 6x6 squares as TL, BL, BR, TR, or null without a board.
Mat* detect(const Mat& gray) {
    double scale = std::min(1.0, (double) WORK_SIZE / std::max(gray.cols, gray.rows));
    Mat img, smooth;
    resize(gray, img, Size(), scale, scale, INTER_AREA);
    GaussianBlur(img, smooth, Size(5, 5), 0);
    Matx33d best;
    int bestInliers = 0;
    auto found = seeds(smooth);
    for (size_t k = 0; k < found.size() && k < 4; k++) {
        Matx33d G = found[k].second;
        int n = fitBoard(img, smooth, G, found[k].first < 0 ? -1 : 1);
        if (n > bestInliers) bestInliers = n, best = G;
        if (n >= 30) break;
    }
    if (bestInliers < 16) return nullptr;
    Matx33d full = Matx33d(1 / scale, 0, 0, 0, 1 / scale, 0, 0, 0, 1) * best;
    if (scale < 1) {
        Matx33d G = full;
        if (refine(gray, G, boardScore(gray, G) < 0 ? -1 : 1, Point(1, 1), Point(7, 7)) >= 16) full = G;
    }
    Mat* corners = new Mat(4, 1, CV_32FC2);
    const int lattice[4][2] = {{1, 1}, {1, 7}, {7, 7}, {7, 1}};
    for (int k = 0; k < 4; k++) corners->at<Point2f>(k) = Point2f(apply(full, lattice[k][0], lattice[k][1]));
    return corners;
}

// PositionData keeps two chars per square, row 0 = rank 8: colour 'w'/'b'/'e', then the lowercase piece.
jstring fen(JNIEnv* env, jobject position, jboolean turn, int rotation) {
    if (!position) {
        env->ThrowNew(env->FindClass("java/lang/NullPointerException"), "position");
        return nullptr;
    }
    jfieldID field = env->GetFieldID(env->GetObjectClass(position), "positions", "[C");
    auto array = (jcharArray) env->GetObjectField(position, field);
    jchar board[128];
    env->GetCharArrayRegion(array, 0, 128, board);
    std::string s;
    for (int r = 0; r < 8; r++) {
        int empty = 0;
        for (int c = 0; c < 8; c++) {
            // Each quarter turn clockwise takes new[r][c] from old[7 - c][r].
            int sr = r, sc = c;
            for (int k = 0; k < (rotation % 4 + 4) % 4; k++) {
                int t = sr;
                sr = 7 - sc;
                sc = t;
            }
            jchar color = board[sr * 16 + sc * 2], piece = board[sr * 16 + sc * 2 + 1];
            if (color != 'w' && color != 'b') {
                empty++;
                continue;
            }
            if (empty) s += (char) ('0' + empty), empty = 0;
            s += (char) (color == 'w' ? std::toupper(piece) : piece);
        }
        if (empty) s += (char) ('0' + empty);
        if (r < 7) s += '/';
    }
    s += turn ? " w - - 0 1" : " b - - 0 1";
    return env->NewStringUTF(s.c_str());
}

}

extern "C" {

JNIEXPORT jlong JNICALL Java_com_zalvezo_vision_tools_VisionAdapter_detectJNI(JNIEnv* env, jobject, jlong matAddr) {
    try {
        return (jlong) detect(*(Mat*) matAddr);
    } catch (const cv::Exception& e) {
        // Reported as OpenCV's own Java binding reports its errors.
        env->ThrowNew(env->FindClass("org/opencv/core/CvException"), e.what());
        return 0;
    }
}

JNIEXPORT jstring JNICALL Java_com_zalvezo_gametrack_utils_PositionDataAdapter_generateFen(
        JNIEnv* env, jobject, jobject position, jboolean turn) {
    return fen(env, position, turn, 0);
}

JNIEXPORT jstring JNICALL Java_com_zalvezo_gametrack_utils_PositionDataAdapter_generateRotateFen(
        JNIEnv* env, jobject, jobject position, jboolean turn, jint rotation) {
    return fen(env, position, turn, rotation);
}

}
