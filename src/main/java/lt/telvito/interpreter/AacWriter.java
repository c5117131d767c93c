/*
 * Encodes 16 kHz mono 16-bit PCM to AAC-LC with a platform MediaCodec encoder and appends each
 * encoded frame to a buffered file stream, with a 7-byte ADTS header in front of each frame.
 * write() pushes PCM into codec input buffers and calls drain() after each one, which moves any
 * finished frames to the file. close() queues an end-of-stream buffer and drains until the codec
 * reports it, then releases the codec and closes the file. Both methods share the codec, stream,
 * sample counter and closed flag under the object lock, and nothing is encoded once close() has
 * run.
 */
package lt.telvito.interpreter;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Live AAC encoder: PCM16 -> AAC-LC frames appended to an ADTS stream.
 * The buffered output is flushed every ~5s, so an interrupted session still
 * leaves a readable partial .aac on disk.
 */
final class AacWriter {
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;
    private static final int FREQ_INDEX = 8;   // ADTS table: 16000 Hz
    private static final long FLUSH_MS = 5000;

    private final MediaCodec codec;
    private final OutputStream out;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * Total 16-bit samples queued so far; it sets each input buffer's presentation time and is
     * never reset.
     */
    private long samples;
    private long lastFlush;
    private boolean closed;

    /**
     * The encoder starts before the file is opened, so a failure opening the file releases it
     * before rethrowing. The file is opened in append mode, so any bytes already in it stay ahead
     * of the new frames.
     */
    AacWriter(File file) throws IOException {
        MediaFormat f = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
        f.setInteger(MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        f.setInteger(MediaFormat.KEY_BIT_RATE, 48000);
        f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        try {
            out = new BufferedOutputStream(new FileOutputStream(file, true), 65536);
        } catch (IOException e) {
            codec.release();
            throw e;
        }
    }

    synchronized void write(byte[] pcm, int n) {
        if (closed) return;
        int off = 0;
        int tries = 0;
        // Each pass waits up to 10 ms for an input buffer; after 200 passes the loop stops even if
        // some of pcm is still unqueued.
        while (off < n && tries++ < 200) {
            int idx = codec.dequeueInputBuffer(10000);
            // With no free input buffer, pull finished frames out so the codec can free input
            // space, then try again.
            if (idx < 0) { drain(false); continue; }
            ByteBuffer in = codec.getInputBuffer(idx);
            if (in == null) continue;
            ((Buffer) in).clear();
            int chunk = Math.min(in.remaining(), n - off);
            chunk -= chunk % 2; // keep whole 16-bit samples
            in.put(pcm, off, chunk);
            // Timestamp in microseconds from the samples queued before this chunk. For example,
            // after 16000 samples it is 1,000,000, and a 2048-byte chunk then adds 1024 samples,
            // which is 64 ms.
            long pt = samples * 1000000L / SAMPLE_RATE;
            samples += chunk / 2;
            codec.queueInputBuffer(idx, 0, chunk, pt, 0);
            off += chunk;
            drain(false);
        }
        // Periodic flush so a crash mid-session leaves a partial readable .aac.
        long now = System.currentTimeMillis();
        // lastFlush starts at 0, so the first write() always flushes.
        // A failed write or flush reaches the caller, which stops saving audio.
        if (now - lastFlush > FLUSH_MS) {
            lastFlush = now;
            try { out.flush(); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
        }
    }

    /**
     * With end false it polls without waiting and returns on the first empty poll. With end true
     * each poll waits up to 10 ms, and it returns after 101 empty polls or once the end-of-stream
     * buffer is released. Other negative indices, such as a format change, just loop again.
     */
    private void drain(boolean end) {
        int waited = 0;
        while (true) {
            int idx = codec.dequeueOutputBuffer(info, end ? 10000 : 0);
            if (idx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!end || ++waited > 100) return;
                continue;
            }
            if (idx >= 0) {
                ByteBuffer buf = codec.getOutputBuffer(idx);
                // Codec-config buffers are not written because each ADTS header already carries
                // the profile, rate and channel settings a player needs.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                        && info.size > 0 && buf != null) {
                    byte[] frame = new byte[info.size];
                    ((Buffer) buf).position(info.offset);
                    buf.get(frame, 0, info.size);
                    try {
                        // The ADTS frame length counts the 7 header bytes plus the AAC payload.
                        out.write(adts(info.size + 7));
                        out.write(frame);
                    } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
                }
                codec.releaseOutputBuffer(idx, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    /**
     * 7-byte ADTS header for AAC-LC.
     * byte 3 layout: chanCfg[1:0] | originalCopy=0 | home=0 | copyrightId=0 | frame_length[12:11]
     * byte 4: frame_length[10:3]
     * byte 5: frame_length[2:0] | buffer_fullness[10:6]=0x1F
     * byte 6: buffer_fullness[5:0]=0x3F | num_aac_frames-1=0
     */
    private static byte[] adts(int len) {
        // len is spread over three bytes (its top 2 bits, middle 8 and low 3), so it must fit in
        // 13 bits.
        return new byte[]{
                (byte) 0xFF, (byte) 0xF1,
                (byte) (0x40 | FREQ_INDEX << 2 | (CHANNELS >> 2 & 1)),
                (byte) ((CHANNELS & 3) << 6 | len >> 11),
                (byte) (len >> 3 & 0xFF),
                (byte) ((len & 7) << 5 | 0x1F),
                (byte) 0xFC,
        };
    }

    /**
     * Repeat calls do nothing. Each shutdown step catches its own exception, so the codec is still
     * released and the file still closed if an earlier step fails. If no input buffer frees within
     * 20 ms, no end-of-stream marker is queued and drain(true) polls until its wait count runs
     * out.
     */
    synchronized void close() {
        if (closed) return;
        closed = true;
        try {
            int idx = codec.dequeueInputBuffer(20000);
            if (idx >= 0) {
                long pt = samples * 1000000L / SAMPLE_RATE;
                codec.queueInputBuffer(idx, 0, 0, pt,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            drain(true);
        } catch (Exception ignore) {}
        try { codec.stop(); } catch (Exception ignore) {}
        try { codec.release(); } catch (Exception ignore) {}
        try { out.flush(); } catch (Exception ignore) {}
        try { out.close(); } catch (Exception ignore) {}
    }
}
