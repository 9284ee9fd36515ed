/*
 * Trains an LBPH face recognizer on photos stored in SQLite for one date and uses it to label
 * faces. The constructor builds a directory path from the formatted date. Then init writes each
 * matching photo blob to a numbered JPEG under pro-img-db or raw-img-db, and prepareTrain loads
 * the pro-img-db files in grayscale, using each file's leading number as its label. The predict
 * methods need that training done first. They pass an OpenCV Java Mat to the JavaCV recognizer by
 * writing it to a temporary JPEG and reading it back.
 */
package gr.symedex.ie.polychronakis.videoanalyst.analysis;

import gr.symedex.ie.polychronakis.videoanalyst.database.connection.ConnectionDBSQLite;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;

import org.bytedeco.javacpp.DoublePointer;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.opencv_core;
import org.bytedeco.javacpp.opencv_face;
import org.bytedeco.javacpp.opencv_imgcodecs;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class PersonRecognizer {
	private DateFormat dateFormat;
	private Date date;
	private File theDir;
	/**
	 * Training images, in the same order as the rows of labels; filled by prepareTrain.
	 */
	private opencv_core.MatVector images;
	/**
	 * One int label per image, held as an n-by-1 CV_32SC1 matrix.
	 */
	private opencv_core.Mat labels;
	private int num_components = 1;
	/**
	 * The constructor replaces this with 180 before the recognizer is built, so 10.0 never reaches
	 * it.
	 */
	private double threshold = 10.0;
	private opencv_face.LBPHFaceRecognizer fr;
	
	public PersonRecognizer(DateFormat df, Date d){
		this.dateFormat = df;
		this.date = d;
		// This is the same directory that createNameFilePro and createNameFileRaw build, so
		// prepareTrain finds the files that init wrote.
		theDir = new File("photos/temp." + dateFormat.format(date));
		init();
		this.threshold = 180;
		
		// Order matters: init must fill images and labels before train reads them, and threshold
		// must be set before this call takes it. The arguments are radius 3, 8 neighbours and an
		// 8-by-8 histogram grid; a prediction whose distance exceeds the threshold comes back as
		// label -1.
		fr = opencv_face.createLBPHFaceRecognizer(3, 8, 8, 8, threshold);
		fr.train(images, labels);
	}
	
	public double getThreshold() {
		return threshold;
	}

	/**
	 * Updates the field and the threshold that fr predicts with.
	 */
	public void setThreshold(double threshold) {
		this.threshold = threshold;
		fr.setThreshold(threshold);
	}

	/**
	 * Re-predicts the training files, so a well-trained model should print each file's leading
	 * number.
	 */
	public void testPrediction(){
		System.out.println("Testing the prediction with sample from training");
		
		for(File imageFile : new File(theDir, "pro-img-db").listFiles()){
			opencv_core.Mat frameJavaCV = opencv_imgcodecs.imread(imageFile.getAbsolutePath(),0);
		   int testPrediction = fr.predict(frameJavaCV);
		   System.out.println("Testing prediction image " + imageFile.getName() + ":" + testPrediction + "Image \n " + frameJavaCV);
		} 
		
	}
	
	
	public int makePrediction(org.opencv.core.Mat face){
		int predictedLabel = fr.predict(openCVMat2JavaCVMat(face));
		System.out.println("Predicted label: " + predictedLabel);
		return predictedLabel;
	}
	
	/**
	 * Uses the three-argument predict, which fills one-element label and distance pointers; for
	 * LBPH a lower value means a closer match. Only the distance pointer is returned, so a caller
	 * that needs the label must use makePrediction.
	 */
	public DoublePointer makePredictionConfidence(org.opencv.core.Mat face){
		System.out.println(face);
		IntPointer predicted_label=new IntPointer(1);
		DoublePointer predicted_confidence=new DoublePointer(1);
		fr.predict(openCVMat2JavaCVMat(face), predicted_label, predicted_confidence);
		
		System.out.println("Predicted confindence: " +  predicted_confidence);
		
		System.out.println("Predicted label: " +  predicted_label);

		return predicted_confidence;
	}
	
	// Round-trips the frame through a temporary image file to convert between the two Mat types
	private opencv_core.Mat openCVMat2JavaCVMat(Mat frame){
		String filename = theDir + "/temp/tempOpenCVFrame." + dateFormat.format(date) + ".jpg";
		Imgcodecs.imwrite(filename, frame);
		
		File imageFile = new File(filename);
		// Flag 0 reads the file back as grayscale, matching the training images. Every call
		// overwrites the same temp file.
		opencv_core.Mat frameJavaCV = opencv_imgcodecs.imread(imageFile.getAbsolutePath(),0);
		
		return frameJavaCV;
	}
	
	/**
	 * The database export must run before prepareTrain lists the directory; the raw-img-db files
	 * are written but not used for training.
	 */
	private void init(){
		retrieveImagesPro();
		retrieveImagesRaw();
		prepareTrain();		
	}
	
	private void prepareTrain(){
		
		String trainingDir = theDir + "/pro-img-db/";
		File root = new File(trainingDir);
		
		FilenameFilter imgFilter = new FilenameFilter() {
		    @Override
		    public boolean accept(File dir, String name) {
		        name = name.toLowerCase();
		        if (name.endsWith(".jpg") || name.endsWith(".pgm") || name.endsWith(".png")) {
		            return true;
		        } else {
		            return false;
		        }
		    }
		};
		
		File[] imageFiles = root.listFiles(imgFilter);
		
		// Both containers are sized from the file count, so counter always stays below their
		// length.
		images= new opencv_core.MatVector(imageFiles.length);
		
		labels = new opencv_core.Mat(imageFiles.length, 1, opencv_core.CV_32SC1);
		// The buffer views the label matrix's own data, so writes through it fill labels directly.
		IntBuffer labelsBuf = labels.createBuffer();
		
		int counter = 0;
		
		for (File image : imageFiles) {
		    opencv_core.Mat img = opencv_imgcodecs.imread(image.getAbsolutePath(),0);

		    // the label is the leading number of the file name
		    int label = Integer.parseInt(image.getName().split("\\.")[0]);

		    // For 7.2.db.D.jpg, splitting on dots gives 7, so that image gets label 7. A name that
		    // does not start with digits throws NumberFormatException out of the constructor.
		    images.put(counter, img);

		    labelsBuf.put(counter, label);

		    counter++;
		}
		
		System.out.println(labelsBuf);
		System.out.println(labels.sizeof());
		System.out.println(labels);
		System.out.println(images);
		
	}
	
	/**
	 * Writes every pro photo joined to a person with the given dateModified to files named by the
	 * person's code, which becomes the training label, and numbered 1, 2, 3 in result order. An
	 * SQL or I/O error stops the loop and is only printed, so training uses whatever files were
	 * written before it.
	 */
	private void retrieveImagesPro(){
		ConnectionDBSQLite sDB = new ConnectionDBSQLite();
		sDB.openConnection();
		String selectSQL = "SELECT photo, code FROM 'va-persons','va-photos-pro' WHERE dateModified='"
				+ dateFormat.format(date)
				+ "'"
				+ "AND 'va-photos-pro'.'person_code' ='va-persons'.code";
		ResultSet rs = null;
		FileOutputStream fos = null;
		PreparedStatement pstmt = null;
		File f = null;
		int code = 1;
		try {
			pstmt = sDB.getC().prepareStatement(selectSQL);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				f = new File(createNameFilePro(rs.getInt("code"), code));
				fos = new FileOutputStream(f);
				InputStream input = rs.getBinaryStream("photo");

				// Copies the blob in 1024-byte chunks until read returns no more data.
				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = input.read(buffer)) > 0) {
					fos.write(buffer, 0, bytesRead);
				}
				fos.close();
				code++;
			}
		} catch (SQLException | IOException e) {
			System.out.println(e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if (sDB != null) {
					sDB.closeConnection();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (SQLException | IOException e) {
				System.out.println(e.getMessage());
			}
		}
	
	}
	
	/**
	 * Same export as retrieveImagesPro, but from va-photos-raw into raw-img-db; numbering starts
	 * again at 1.
	 */
	private void retrieveImagesRaw(){
		ConnectionDBSQLite sDB = new ConnectionDBSQLite();
		sDB.openConnection();
		String selectSQL = "SELECT photo FROM 'va-persons','va-photos-raw' WHERE dateModified='"
				+ dateFormat.format(date)
				+ "'"
				+ "AND 'va-photos-raw'.'person_code' ='va-persons'.code";
		ResultSet rs = null;
		FileOutputStream fos = null;
		File f = null;
		PreparedStatement pstmt = null;
		int code = 1;
		try {
			pstmt = sDB.getC().prepareStatement(selectSQL);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				f = new File(createNameFileRaw(code));
				fos = new FileOutputStream(f);
				InputStream input = rs.getBinaryStream("photo");

				byte[] buffer = new byte[1024];
				int bytesRead;
				while ((bytesRead = input.read(buffer)) > 0) {
					fos.write(buffer, 0, bytesRead);
				}
				fos.close();
				code++;
			}

		} catch (SQLException | IOException e) {
			System.out.println(e.getMessage());
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (pstmt != null) {
					pstmt.close();
				}
				if (sDB != null) {
					sDB.closeConnection();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (SQLException | IOException e) {
				System.out.println(e.getMessage());
			}
		}
		
	}
	
	/**
	 * For person 7 and code 3 this gives photos/temp.D/pro-img-db/7.3.db.D.jpg, where D is the
	 * formatted date.
	 */
	private String createNameFilePro(int personCode, int code) {
		return "photos/temp." + dateFormat.format(date)
				+ "/pro-img-db/" + personCode + "." + code + ".db."
				+ dateFormat.format(date) + ".jpg";
	}
	
	private String createNameFileRaw(int code) {
		return "photos/temp." + dateFormat.format(date)
				+ "/raw-img-db/" + code + ".db."
				+ dateFormat.format(date) + ".jpg";
	}
	
}
