// Stand-in for the face-landmark library (libnative_sample.so) behind
// FacialFeatureActivity.FindFaceLandmarks: it finds the largest frontal face with OpenCV's Haar
// cascade and lays 77 points into that face box by a fixed template, in the index layout that
// FaceView reads. The answer is 154 ints (x0, y0, x1, y1, ...) in the photo's pixels, or a pair:
// {-1,-1} photo unreadable, {-2,-2} no face, {-3,-3} cascade not loaded.
#include <jni.h>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>
#include <string>
#include <vector>

static const int N_POINTS = 77;

// (x, y) of each point as fractions of the Haar box, which runs from about the brows to just
// below the mouth. "Left" is the image's left.
static const float TEMPLATE[N_POINTS][2] = {
    // 0-15 jaw, from the left temple down round the chin to the right temple
    {0.02f, 0.30f}, {0.03f, 0.47f}, {0.06f, 0.63f}, {0.10f, 0.77f},
    {0.16f, 0.90f}, {0.23f, 1.00f}, {0.33f, 1.08f}, {0.44f, 1.12f},
    {0.56f, 1.12f}, {0.67f, 1.08f}, {0.77f, 1.00f}, {0.84f, 0.90f},
    {0.90f, 0.77f}, {0.94f, 0.63f}, {0.97f, 0.47f}, {0.98f, 0.30f},
    // 16 forehead centre
    {0.50f, 0.08f},
    // 17-21 left brow, 22-27 right brow, both from left to right
    {0.16f, 0.28f}, {0.22f, 0.25f}, {0.29f, 0.24f}, {0.36f, 0.25f}, {0.42f, 0.27f},
    {0.58f, 0.27f}, {0.63f, 0.25f}, {0.69f, 0.24f}, {0.75f, 0.24f}, {0.80f, 0.26f}, {0.84f, 0.28f},
    // 28 between the brows, 29 nose bridge
    {0.50f, 0.27f}, {0.50f, 0.36f},
    // 30-37 left eye: inner corner, top inward to outward, outer corner, bottom outward to inward
    {0.40f, 0.40f}, {0.36f, 0.375f}, {0.31f, 0.37f}, {0.26f, 0.375f},
    {0.22f, 0.40f}, {0.26f, 0.425f}, {0.31f, 0.43f}, {0.36f, 0.425f},
    // 38 left pupil, 39 right pupil
    {0.31f, 0.40f}, {0.69f, 0.40f},
    // 40-47 right eye, the mirror of the left one
    {0.60f, 0.40f}, {0.64f, 0.375f}, {0.69f, 0.37f}, {0.74f, 0.375f},
    {0.78f, 0.40f}, {0.74f, 0.425f}, {0.69f, 0.43f}, {0.64f, 0.425f},
    // 48-58 nose: down the left of the bridge, along the nostrils, up the right
    {0.46f, 0.42f}, {0.45f, 0.50f}, {0.42f, 0.58f}, {0.41f, 0.64f}, {0.45f, 0.67f}, {0.50f, 0.68f},
    {0.55f, 0.67f}, {0.59f, 0.64f}, {0.58f, 0.58f}, {0.55f, 0.50f}, {0.54f, 0.42f},
    // 59 left mouth corner, 60-64 upper lip top from left to right, 65 right mouth corner
    {0.36f, 0.84f}, {0.41f, 0.81f}, {0.46f, 0.795f}, {0.50f, 0.80f}, {0.54f, 0.795f}, {0.59f, 0.81f},
    {0.64f, 0.84f},
    // 66-68 upper lip inner from right to left, 69-71 lower lip inner from left to right; they
    // coincide so the mouth is closed (FaceView.isMouthOpenned sees no gap from 67 to 70)
    {0.57f, 0.845f}, {0.50f, 0.845f}, {0.43f, 0.845f},
    {0.43f, 0.845f}, {0.50f, 0.845f}, {0.57f, 0.845f},
    // 72-76 lower lip bottom from right to left
    {0.60f, 0.87f}, {0.55f, 0.89f}, {0.50f, 0.90f}, {0.45f, 0.89f}, {0.40f, 0.87f},
};

static jintArray toJava(JNIEnv* env, const std::vector<jint>& values) {
    jintArray result = env->NewIntArray((jsize) values.size());
    env->SetIntArrayRegion(result, 0, (jsize) values.size(), values.data());
    return result;
}

// The activity copies the cascade into getDir("stasmdata", 0), so the folder is asked of it.
static std::string cascadeDir(JNIEnv* env, jobject activity) {
    jmethodID getDir = env->GetMethodID(env->GetObjectClass(activity), "getDir",
                                        "(Ljava/lang/String;I)Ljava/io/File;");
    jobject dir = env->CallObjectMethod(activity, getDir, env->NewStringUTF("stasmdata"), 0);
    if (dir == nullptr) {
        return "";
    }
    jmethodID getAbsolutePath = env->GetMethodID(env->GetObjectClass(dir), "getAbsolutePath",
                                                 "()Ljava/lang/String;");
    jstring path = (jstring) env->CallObjectMethod(dir, getAbsolutePath);
    const char* chars = env->GetStringUTFChars(path, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(path, chars);
    return result;
}

extern "C" JNIEXPORT jintArray JNICALL
Java_com_zentenia_appphotoeditor_FacialFeatureActivity_FindFaceLandmarks(JNIEnv* env, jobject thiz,
                                                                          jstring pathToImage) {
    const char* chars = env->GetStringUTFChars(pathToImage, nullptr);
    cv::Mat image = cv::imread(chars);
    env->ReleaseStringUTFChars(pathToImage, chars);
    if (image.empty()) {
        return toJava(env, {-1, -1});
    }

    cv::CascadeClassifier cascade;
    std::string dir = cascadeDir(env, thiz);
    if (dir.empty() || !cascade.load(dir + "/haarcascade_frontalface_alt2.xml")) {
        return toJava(env, {-3, -3});
    }

    cv::Mat gray;
    cv::cvtColor(image, gray, cv::COLOR_BGR2GRAY);
    cv::equalizeHist(gray, gray);
    std::vector<cv::Rect> faces;
    cascade.detectMultiScale(gray, faces);
    if (faces.empty()) {
        return toJava(env, {-2, -2});
    }
    cv::Rect face = faces[0];
    for (const cv::Rect& f : faces) {
        if (f.area() > face.area()) {
            face = f;
        }
    }

    std::vector<jint> points(2 * N_POINTS);
    for (int i = 0; i < N_POINTS; i++) {
        points[2 * i] = cvRound(face.x + TEMPLATE[i][0] * face.width);
        points[2 * i + 1] = cvRound(face.y + TEMPLATE[i][1] * face.height);
    }
    return toJava(env, points);
}
