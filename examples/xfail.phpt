--TEST--
An expected failure
--XFAIL--
Integer division is not there yet
--FILE--
<?php
echo 7 / 2;
?>
--EXPECT--
3
