/*
 * Loads the five names and scores from record 1 of the "rank" store, keeping four-letter
 * placeholder names with zero scores when the store or its record is missing, then sorts them
 * highest first. add overwrites the smallest score in place and does not reorder, so the table is
 * in order again only after sort. save writes the five pairs in array order, each a UTF name then
 * an int score, the same layout the constructor reads.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * 排行榜
 * The five best names and scores, kept as record 1 of the "rank" record store.
 */
public final class HighScores {
    // 姓名与分数
    public String[] names = new String[5];
    public int[] scores = new int[5];
    
    /**
     * 构造函数 - 读取排行榜
     */
    public HighScores() {
        for (int i = 0; i < 5; i++) {
            names[i] = "AAAA";
        }
        try {
            // With create false a missing store throws, and the five default entries stay.
            RecordStore recordStore = RecordStore.openRecordStore("rank", false);
            if (recordStore.getNumRecords() > 0) {
                // A record holding fewer than five pairs makes a read throw, and the catch keeps
                // the pairs read so far with the defaults after them.
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
                for (int i = 0; i < 5; i++) {
                    names[i] = dis.readUTF();
                    scores[i] = dis.readInt();
                }
                dis.close();
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        // The store may hold them unsorted, because save can come before sort.
        sort();
    }
    
    /**
     * 加入新成绩
     */
    public final void add(String name, int score) {
        // Replaces the lowest entry, only when the new score beats it.
        int lowest = 0;
        // When two scores tie for lowest, the first index wins, because only a strictly smaller
        // score moves lowest.
        for (int i = 1; i < 5; i++) {
            if (scores[i] < scores[lowest]) {
                lowest = i;
            }
        }
        // The new score must be strictly greater, so 500 against a lowest of 550 or of 500 leaves
        // the table as it was.
        if (score > scores[lowest]) {
            names[lowest] = name;
            scores[lowest] = score;
        }
    }
    
    /**
     * 保存排行榜
     */
    public final void save() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < 5; i++) {
                dos.writeUTF(names[i]);
                dos.writeInt(scores[i]);
            }
            // DataOutputStream writes straight through to baos, so the bytes are complete before
            // close.
            byte[] data = baos.toByteArray();
            dos.close();
            RecordStore recordStore = RecordStore.openRecordStore("rank", true);
            // A new store gets its first record, and its id is 1, which is the record the
            // constructor reads; every later save overwrites that record.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // A failed save only prints, and the table in memory keeps the new entry.
            e.printStackTrace();
        }
    }
    
    /**
     * 按分数从高到低排序
     */
    public final void sort() {
        // This is an insertion sort. With {100, 900, 300, 700, 500}, the 900 moves to the front
        // first, and the result is {900, 700, 500, 300, 100}.
        for (int i = 1; i < 5; i++) {
            String name = names[i];
            int score = scores[i];
            int j = i;
            // Only lower scores move down, so equal scores keep their order.
            while (j > 0 && scores[j - 1] < score) {
                names[j] = names[j - 1];
                scores[j] = scores[j - 1];
                j--;
            }
            names[j] = name;
            scores[j] = score;
        }
    }
}
