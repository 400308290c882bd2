--TEST--
A queued test
--FILE--
<?php
echo strtoupper("queued");
?>
--EXPECT--
QUEUED
