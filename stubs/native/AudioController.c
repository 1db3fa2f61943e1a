/*
 * Stand-in for the AudioController native library (system volume and mute of Windows and macOS)
 * that the program loads through JNA (org.nortador.native_audio_controller). These machines have no sound card,
 * so the level and the mute state are kept here. `mvn compile` builds it into target/native
 * (gcc); the program finds it with -Djna.library.path=target/native.
 */
#include <stdio.h>

static float volume = 0.5f;
static int muted = 0;

int initialize(void) { return 1; }

void unInitialize(void) {}

float setSystemVolume(float level) {
    volume = level;
    fprintf(stderr, "AudioController stand-in: volume %.2f\n", volume);
    return volume;
}

float getSystemVolume(void) { return volume; }

void mute(void) {
    muted = 1;
    fprintf(stderr, "AudioController stand-in: muted\n");
}

void unmute(void) {
    muted = 0;
    fprintf(stderr, "AudioController stand-in: unmuted\n");
}
