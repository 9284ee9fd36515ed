-- Tables of the VideoAnalyst database, applied by ConnectionDBSQLite when they are missing.
CREATE TABLE persons (ordinal INTEGER PRIMARY KEY, first_name TEXT, last_name TEXT, date_birth TEXT,
	description TEXT, entry_date TEXT, last_modified TEXT);
CREATE TABLE images (person_code INTEGER, association1 INTEGER, association2 INTEGER,
	association1_type TEXT, association2_type TEXT, image_url TEXT);
CREATE TABLE face_analysis (ordinal INTEGER PRIMARY KEY, meaning TEXT);
INSERT INTO face_analysis (meaning) VALUES ('amazed'), ('aware');
CREATE TABLE versions (ordinal INTEGER PRIMARY KEY, person_code INTEGER, entry_date TEXT);
CREATE TABLE "va-persons" (code INTEGER PRIMARY KEY, firstname TEXT, lastname TEXT, dateOfBirth TEXT,
	dateOfEntry TEXT, dateModified TEXT, description TEXT);
CREATE TABLE "va-photos-pro" (person_code INTEGER, photo BLOB);
CREATE TABLE "va-photos-raw" (person_code INTEGER, photo BLOB);
CREATE TABLE "va-videos" (id INTEGER PRIMARY KEY, duration REAL, fps INTEGER, totalFrames INTEGER,
	frames INTEGER, path TEXT, width INTEGER, height INTEGER, codec TEXT, dateProcessing TEXT,
	dateModified TEXT, detailsPhotos TEXT);
CREATE TABLE "va-frames" (video_id INTEGER, timeinms INTEGER, numberInVideo INTEGER, totalFaces INTEGER);
