/*
 * Merges two fixed .docx files with WordMerge, passing the first path as the model and the second
 * as the comparison, and saves the merged package under a name built from the first file's number.
 */
package org.dalvibex.word.html;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.dalvibex.word.mg.WordMerge;
import org.dalvibex.word.tagging.WordDocument;

public class WordMergeConsole {


    public static void main(String[] args) {
        // These numeric strings only select the input file names and the output name.
        String  randomStr = "1482933578088";
        String  randomStr2 = "1035001";

        String modelFilePath = "d:\\test\\merge\\Report_" + randomStr +".docx";
        String compFilePath = "d:\\test\\merge\\Report_" + randomStr2 + ".docx";

        // mergeWordFile returns the merged WordDocument, and savePackage writes it as a .docx.
        WordDocument result = new WordMerge().mergeWordFile(modelFilePath, compFilePath, true);
        try {
            result.savePackage(new FileOutputStream(new File("d:\\test\\merge\\mergeResult" + randomStr +".docx")));
            System.out.println("********---merge success -- ********");
        } catch (IOException e) {
            // Only a save failure is caught and printed here; the success message is skipped in
            // that case.
            e.printStackTrace();
        }
    }

}
