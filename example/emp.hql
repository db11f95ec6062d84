-- Reads the dump files of the export as an external Hive table: run with -d location=<folder>.
DROP TABLE IF EXISTS emp_dump;
CREATE EXTERNAL TABLE emp_dump
  ROW FORMAT SERDE 'oracle.hadoop.hive.datapump.DPSerDe'
  STORED AS INPUTFORMAT 'oracle.hadoop.hive.datapump.DPInputFormat'
  OUTPUTFORMAT 'org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat'
  LOCATION '${location}';
DESCRIBE emp_dump;
SELECT * FROM emp_dump;
SELECT empno, ename, sal FROM emp_dump WHERE sal >= 2500;
